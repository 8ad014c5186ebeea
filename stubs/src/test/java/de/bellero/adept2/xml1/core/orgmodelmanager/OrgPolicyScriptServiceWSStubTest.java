package de.bellero.adept2.xml1.core.orgmodelmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultTopLevelSessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The web-service stub of the org-policy script service against its stand-in, with messages validated by the schema. */
class OrgPolicyScriptServiceWSStubTest {

	@Test
	void validatesAndEvaluatesScripts() throws Exception {
		try (OrgPolicyScriptServer server = new OrgPolicyScriptServer()) {
			final OrgPolicyScriptHandler stub = new OrgPolicyScriptServiceWSStub(server.getURI(), true, true).getOrgPolicyScriptHandler();
			final SessionToken session = new DefaultTopLevelSessionToken(UUID.randomUUID(), null, null, Map.of("clerk", "7"));
			final Script valid = new Script("Agent(id = ${clerk})");
			final Script invalid = new Script("Agent(id = ");

			assertEquals(List.of(), stub.validateScript(valid));
			assertEquals(List.of("Staff assignment rule 'Agent(id = ', position 11: A name expected"), stub.validateScript(invalid));
			assertEquals("Agent(id = 7)", stub.evaluateScript(session, valid));
			assertEquals("Staff assignment rule 'Agent(id = ', position 11: A name expected",
				assertThrows(ScriptEvaluationException.class, () -> stub.evaluateScript(session, invalid)).getMessage());
			assertThrows(ScriptEnvironmentException.class, () -> stub.evaluateScript(session, new Script("Agent(id = ${boss})")));
		}
	}
}
