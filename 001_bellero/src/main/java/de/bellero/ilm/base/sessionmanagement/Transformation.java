package de.bellero.ilm.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.client.AddAttrSessionFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.util.ParameterTypeException;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/** Methods to transform Java objects to ILM objects or vice versa in a way that the ILM objects can be used by the web
 * services of this package, or Java objects from Web service calls can be used by other Java programs, respectively. */
public class Transformation {

	/**
	 * Transforms the client session details received from a web service call to an ADEPT core Java API client session
	 * factory.
	 * 
	 * @param csd
	 *            The client session details to transform
	 * @return The created client session factory
	 * @throws ClassNotFoundException
	 *             Failed security token de-serialisation
	 * @throws IOException
	 *             Failed security token de-serialisation
	 */
	public static ClientSessionFactory fromIlm(ClientSessionDetails csd) throws ClassNotFoundException, IOException {
		de.bellero.adept2.base.sessionmanagement.RichAgent agent = fromIlm(csd.agent);

		SignedSecurityToken secToken = (SignedSecurityToken) StreamTools.fromByteArray(csd.token,
				SignedSecurityToken.SERIAL_FILTER);
		ClientSessionFactory ret = new DefaultClientSessionFactory(agent.getQualifiedAgent(), secToken);
		((DefaultClientSessionFactory) ret).setAuthenticatedAgent(agent);

		if (null != csd.callerUris && !csd.callerUris.isEmpty())
			ret.setClientURIs(csd.callerUris.toArray(new URI[csd.callerUris.size()]));

		if (null != csd.addAttributes && !csd.addAttributes.isEmpty())
			ret = new AddAttrSessionFactory(ret, csd.addAttributes);

		return ret;
	}

	/** Transforms the qualified agent objects received from a web service call to an ADEPT core Java API qualified agent
	 * object.
	 * 
	 * @param qa
	 *            The qualified agent to transform
	 * 
	 * @return The ADEPT core qualified agent */
	public static de.bellero.adept2.base.sessionmanagement.QualifiedAgent fromIlm(QualifiedAgent qa) {
		de.bellero.adept2.base.sessionmanagement.QualifiedAgent ret;

		if (null == qa.userSessionId)
			ret = de.bellero.adept2.base.sessionmanagement.QualifiedAgent.create(qa.agentId.longValue(),
					qa.agentName, qa.orgPosId.longValue(), qa.orgPosName);
		else
			ret = de.bellero.adept2.base.sessionmanagement.QualifiedAgent.create(qa.agentId.longValue(),
					qa.agentName, qa.orgPosId.longValue(), qa.orgPosName, qa.userSessionId);

		return ret;
	}

	/** Transforms the rich agent objects received from a web service call to an ADEPT core Java API rich agent
	 * object. */
	public static de.bellero.adept2.base.sessionmanagement.RichAgent fromIlm(RichAgent ra) {
		Locale locale = Locale.forLanguageTag(ra.langTag);

		return new de.bellero.adept2.base.sessionmanagement.RichAgent(fromIlm(ra.agent), ra.userReadableName,
				ra.mailAddress, locale, ra.additionalAttributes);
	}

	/** Transforms the SessionToken objects received from a web service call to an ADEPT core Java API session token
	 * object. Parent sessions are transformed recursively. */
	public static de.bellero.adept2.base.sessionmanagement.SessionToken fromIlm(SessionFactory sf,
			SessionToken session) throws ParameterException {
		URI[] callerUris = session.callerUris.toArray(new URI[session.callerUris.size()]);
		de.bellero.adept2.base.sessionmanagement.SessionToken ret;

		if (null == session.parentSession) {
			try {
				SignedSecurityToken securityToken = (SignedSecurityToken) StreamTools.fromByteArray(
						session.token, SignedSecurityToken.SERIAL_FILTER);
				ret = sf.unmarshalSessionToken(session.sessionId, securityToken, callerUris,
						session.attributes);
			} catch (IOException | ClassNotFoundException e) {
				ParameterTypeException pte = new ParameterTypeException();
				pte.name = "de.bellero.ilm.base.sessionmanagement.SessionToken.token";
				pte.expectedClassName = SignedSecurityToken.class.getCanonicalName();
				pte.providedClassName = null;
				pte.location = "operation";
				pte.causeClass = e.getClass().getName();

				throw pte;
			}
		} else {
			de.bellero.adept2.base.sessionmanagement.SessionToken parent = fromIlm(sf, session.parentSession);

			ret = sf.unmarshalChildSessionToken(parent, session.sessionId, callerUris, session.attributes);
		}

		return ret;
	}

	/** Transforms an ADEPT core client session factory with some client URIs to an ILM object, i.e., the prepared
	 * client session details. */
	public static ClientSessionDetails toIlm(ClientSessionFactory csf, URI[] uris) throws IOException {
		ClientSessionDetails ret = new ClientSessionDetails();

		ret.agent = toIlm(csf.getAuthenticatedAgent());
		de.bellero.adept2.base.sessionmanagement.SessionToken session = csf.getSessionToken(uris);
		ret.token = StreamTools.toGZippedByteArray(session.getSecurityToken());
		ret.callerUris = ObjectTools.transformNullSafe(session.getChildCallingComponent(), arr -> ArrayTools.toList(arr));
		ret.addAttributes = session.getAdditionalAttributes();

		return ret;
	}

	/** Transforms a qualified agent object to the ILM representation for the WS interface. */
	public static QualifiedAgent toIlm(de.bellero.adept2.base.sessionmanagement.QualifiedAgent qa) {
		QualifiedAgent ret = new QualifiedAgent();

		ret.agentId = qa.getAgentID();
		ret.agentName = qa.getAgentUserName();
		ret.orgPosId = qa.getOrgPositionID();
		ret.orgPosName = qa.getOrgPositionName();
		ret.userSessionId = qa.getUserSessionID();

		return ret;
	}

	/** Transforms a rich agent object to the ILM representation for web services. */
	public static RichAgent toIlm(de.bellero.adept2.base.sessionmanagement.RichAgent ra) {
		RichAgent ret = new RichAgent();

		ret.agent = toIlm(ra.getQualifiedAgent());
		ret.userReadableName = ra.getUserReadableName();
		ret.mailAddress = ra.getMailAddress();
		ret.langTag = ra.getLocale().toLanguageTag();

		de.bellero.ilm.util.Transformation.toIlm(ra.getAdditionalAttributes(), a -> ret.additionalAttributes = a);

		return ret;
	}

	/** Transforms a SessionToken object to the ILM representation for web services. */
	public static SessionToken toIlm(de.bellero.adept2.base.sessionmanagement.SessionToken session)
			throws IOException {
		SessionToken ret = new SessionToken();

		ret.sessionId = session.getChildSessionID();
		ret.token = StreamTools.toGZippedByteArray(session.getSecurityToken());
		ret.callerUris = ObjectTools.transformNullSafe(session.getChildCallingComponent(), arr -> ArrayTools.toList(arr));
		ret.attributes = session.getAdditionalAttributes();

		de.bellero.adept2.base.sessionmanagement.SessionToken parent = session.getParentSession();
		// a session without parent returns itself as parent session
		if (session != parent)
			ret.parentSession = toIlm(parent);

		return ret;
	}
}
