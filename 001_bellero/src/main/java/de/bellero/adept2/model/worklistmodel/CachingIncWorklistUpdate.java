package de.bellero.adept2.model.worklistmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Goes both ways over an {@link IncrementalWorklistUpdate} that only goes forward: it keeps the
 * changes it has pulled from it and remembers the range of the page handed out last.
 */
public class CachingIncWorklistUpdate
implements IncrementalWorklistUpdate {

	private final IncrementalWorklistUpdate source;

	private final List<WorklistItemUpdate<ClientWorklistItem>> cache = new ArrayList<>();

	// whether the source has nothing more
	private boolean exhausted;

	// the range of the page handed out last: [start, end)
	private int start;

	private int end;

	/**
	 * @param source the update whose changes are pulled
	 */
	public CachingIncWorklistUpdate(final IncrementalWorklistUpdate source) {
		this.source = source;
	}

	@Override
	public UUID getWorklistID() {
		return this.source.getWorklistID();
	}

	@Override
	public WorklistRevision getSourceRevision() {
		return this.source.getSourceRevision();
	}

	@Override
	public long getTargetRevision() {
		return this.source.getTargetRevision();
	}

	@Override
	public int getMaxPriority() {
		return this.source.getMaxPriority();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return this.source.getUserAttributes();
	}

	// pulls from the source until the cache holds the given number of changes or the source is exhausted
	private void fill(final int size) {
		while (!this.exhausted && this.cache.size() < size) {
			final List<WorklistItemUpdate<ClientWorklistItem>> pulled = this.source.getNext(size - this.cache.size());
			if (pulled == null || pulled.isEmpty()) {
				this.exhausted = true;
			} else {
				this.cache.addAll(pulled);
			}
		}
	}

	// hands out the changes of [from, to) and remembers the range; null if it is empty
	private List<WorklistItemUpdate<ClientWorklistItem>> page(final int from, final int to) {
		fill(to);
		final int f = Math.min(from, this.cache.size());
		final int t = Math.min(to, this.cache.size());
		if (f >= t) {
			return null;
		}
		this.start = f;
		this.end = t;
		return new ArrayList<>(this.cache.subList(f, t));
	}

	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(final int count) {
		return page(this.end, (int) Math.min((long) this.end + count, Integer.MAX_VALUE));
	}

	/**
	 * @param count the number of changes
	 * @param start the position of the first change
	 * @return up to {@code count} changes from {@code start} on, {@code null} if there are none
	 */
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(final int count, final int start) {
		return page(start, (int) Math.min((long) start + count, Integer.MAX_VALUE));
	}

	/**
	 * @param count the number of changes
	 * @return up to {@code count} changes before the page handed out last, {@code null} if there are none
	 */
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getPrevious(final int count) {
		return page(Math.max(0, this.start - count), this.start);
	}

	/**
	 * @return all changes of the update, pulling those not pulled yet
	 */
	public synchronized Collection<WorklistItemUpdate<ClientWorklistItem>> getAll() {
		fill(Integer.MAX_VALUE);
		return new ArrayList<>(this.cache);
	}

	@Override
	public synchronized void drop() {
		this.cache.clear();
		this.exhausted = true;
		this.source.drop();
	}
}
