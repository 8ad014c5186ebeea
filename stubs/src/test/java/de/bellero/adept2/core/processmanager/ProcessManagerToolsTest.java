package de.bellero.adept2.core.processmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/** Finding the latest version of a process type among stored templates. */
class ProcessManagerToolsTest
extends StoreTestSupport {

	/** A template status as the store is given it. */
	private record Status(boolean isTopLevelUsable, boolean isOutdated, boolean isInstantiable,
		TemplateBuildtimeState getBuildtimeState)
	implements TemplateStatus {
	}

	@Test
	void latestReleasedVersionOfAProcessType() throws Exception {
		final TemplateManager templates = new InMemoryTemplateManager(new BaseConfiguration(), registry(null));
		final Status usable = new Status(true, false, true, TemplateBuildtimeState.RELEASED);
		final Object[][] stored = { { "order", "1.2", usable }, { "order", "1.10", usable }, { "invoice", "4.0", usable },
			{ "order", "1.11", new Status(true, true, true, TemplateBuildtimeState.RELEASED) },
			{ "order", "1.12", new Status(true, false, false, TemplateBuildtimeState.RELEASED) },
			{ "order", "1.13", new Status(false, false, true, TemplateBuildtimeState.RELEASED) },
			{ "order", "1.14", new Status(true, false, true, null) }, { "order", "1.15", null } };
		for (final Object[] template : stored) {
			templates.storeNewTemplate(null, newTemplate((String) template[0], (String) template[1]), (TemplateStatus) template[2]);
		}
		final FilterFactory filters = models().getModelFilterFactory("ProcessManagerTools");

		assertEquals("1.10", ProcessManagerTools.getLatestTemplateVersion(null, "order", templates, filters).getVersion());
		assertNull(ProcessManagerTools.getLatestTemplateVersion(null, "shipping", templates, filters));
	}
}
