package de.bellero.adept2.model.processmodel;

/**
 * An activity that decides which branch of an XOR split is taken.
 */
public interface DecisionActivity
extends Activity {
}
