package de.bellero.adept2.model.globals;

import de.bellero.adept2.util.types.Pair;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the identifiers of system data: each identifier {@link UUID} has a name and a
 * description.
 */
public final class SystemIdentifier {

	private static final Map<UUID, Pair<String, String>> IDENTIFIERS = new ConcurrentHashMap<>();

	private SystemIdentifier() {
	}

	/**
	 * Registers a system identifier; a second registration of the same ID replaces the first.
	 *
	 * @param id the identifier
	 * @param name the name of the identifier
	 * @param description the description of the identifier
	 */
	public static void register(final UUID id, final String name, final String description) {
		IDENTIFIERS.put(id, new Pair<>(name, description));
	}

	/**
	 * @param id an identifier
	 * @return the registered name of the identifier, or {@code null} if it is not registered
	 */
	public static String getName(final UUID id) {
		final Pair<String, String> entry = IDENTIFIERS.get(id);
		return entry == null ? null : entry.getFirst();
	}
}
