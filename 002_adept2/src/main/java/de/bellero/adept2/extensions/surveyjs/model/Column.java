/*
 * Wraps one entry of a question's columns array and reports its cellType, or else the default
 * given at construction, as its type.
 */
package de.bellero.adept2.extensions.surveyjs.model;

import org.json.JSONObject;

public class Column extends Question {

    protected final String defaultCellType;

    public Column(JSONObject question, String defaultCellType) {
        super(question);
        this.defaultCellType = defaultCellType;
    }

    @Override
    public String getType() {
        return getCellType();
    }

    public String getCellType() {
        return getCellType(defaultCellType);
    }
}
