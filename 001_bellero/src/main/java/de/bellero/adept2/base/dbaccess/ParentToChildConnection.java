package de.bellero.adept2.base.dbaccess;

/**
 * One step of a recursion from parent to child rows, as
 * {@link DBAccessProvider#createRecursionTable(ExtendedConnection, String[], String, String, ParentToChildConnection[], int)}
 * takes it. Nothing in this repository describes one yet, so it has no members.
 */
public class ParentToChildConnection
{
}
