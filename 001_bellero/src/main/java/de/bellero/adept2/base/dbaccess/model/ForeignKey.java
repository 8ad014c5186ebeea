package de.bellero.adept2.base.dbaccess.model;

/**
 * A foreign key constraint of a table, as {@link de.bellero.adept2.base.dbaccess.DBAccessProvider#getAddForeignKey}
 * takes it. Nothing in this repository describes one yet, so it has no members.
 */
public class ForeignKey
{
}
