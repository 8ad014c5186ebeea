package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.util.Objects;

/**
 * An agent acting in one of its organisational positions, optionally within a user session.
 */
public final class QualifiedAgent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long agentID;

	private final String agentUserName;

	private final long orgPositionID;

	private final String orgPositionName;

	private final String userSessionID;

	private QualifiedAgent( long agentID, String agentUserName, long orgPositionID, String orgPositionName,
			String userSessionID )
	{
		this.agentID = agentID;
		this.agentUserName = agentUserName;
		this.orgPositionID = orgPositionID;
		this.orgPositionName = orgPositionName;
		this.userSessionID = userSessionID;
	}

	/**
	 * @return an agent without user session
	 */
	public static QualifiedAgent create( long agentID, String agentUserName, long orgPositionID, String orgPositionName )
	{
		return new QualifiedAgent( agentID, agentUserName, orgPositionID, orgPositionName, null );
	}

	/**
	 * @return an agent acting within the user session
	 */
	public static QualifiedAgent create( long agentID, String agentUserName, long orgPositionID, String orgPositionName,
			String userSessionID )
	{
		return new QualifiedAgent( agentID, agentUserName, orgPositionID, orgPositionName, userSessionID );
	}

	/** @return the ID of the agent */
	public long getAgentID()
	{
		return agentID;
	}

	/** @return the user name of the agent */
	public String getAgentUserName()
	{
		return agentUserName;
	}

	/** @return the ID of the organisational position */
	public long getOrgPositionID()
	{
		return orgPositionID;
	}

	/** @return the name of the organisational position */
	public String getOrgPositionName()
	{
		return orgPositionName;
	}

	/** @return the ID of the user session, <code>null</code> if there is none */
	public String getUserSessionID()
	{
		return userSessionID;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( !( obj instanceof QualifiedAgent ) )
		{
			return false;
		}
		QualifiedAgent other = (QualifiedAgent) obj;
		return agentID == other.agentID && orgPositionID == other.orgPositionID
				&& Objects.equals( agentUserName, other.agentUserName )
				&& Objects.equals( orgPositionName, other.orgPositionName )
				&& Objects.equals( userSessionID, other.userSessionID );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( agentID, agentUserName, orgPositionID, orgPositionName, userSessionID );
	}

	@Override
	public String toString()
	{
		return String.format( "%s (%d) as %s (%d)", agentUserName, agentID, orgPositionName, orgPositionID );
	}
}
