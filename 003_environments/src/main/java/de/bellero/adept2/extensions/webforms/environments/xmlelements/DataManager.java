/*
 * Holds the data state of one form: the values shown at first render, the values and files posted
 * back, and the mappings that link controls to process parameters, user-defined types (containers
 * and subtables), database queries and result columns. processDataNode reads the form's data
 * definition, creates the containers, subtables and database connections, and addDataSource then
 * fills initialInputValues with display-formatted parameter or UDT values. Queries run against
 * either the initial or the posted values, chosen by the runtime context's action code, and their
 * cached results fill combo boxes and text boxes. setPostedValues and setPostedFiles take in a
 * submission, and getValueForOutputParameter turns posted strings back into parameter values or
 * writes them into containers and subtables. Keys of the form "parameter|element" address a UDT
 * field, and subtable cells use keys of the form "view:control:row" with 1-based rows.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.extensions.webforms.environments.controls.Combobox.Entries;
import de.bellero.adept2.extensions.webforms.environments.controls.Subtableview;
import de.bellero.adept2.extensions.webforms.environments.udts.Container;
import de.bellero.adept2.extensions.webforms.environments.udts.Subtable;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.CachedQueryResult.Row;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnection.Query;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataManager
{
    /**
     * Values for the first render, keyed by control name or by "view:control:row" for subtable
     * cells; queries use them as parameters when the action code is 1.
     */
    private Map<String, String>                    initialInputValues;
    /**
     * Values submitted by the browser; setPostedValues replaces the whole content, and
     * setPostedFiles adds stored-file URIs or empty strings for URI outputs.
     */
    private Map<String, String>                    postedValues;
    /**
     * Uploaded attachments keyed by element name; entries are only added or overwritten, never
     * removed, so entries from earlier submissions stay.
     */
    private Map<String, Attachment>                postedFiles              = new HashMap<String, Attachment>();

    /**
     * Maps an output parameter name, or "parameter|element" for a UDT field, to a control name;
     * setPostedFiles and getOutputParameterOfControl search it by value.
     */
    private Map<String, String>                    dataDestinationMapping;
    /**
     * Maps a control name to the data source string given to addDataSource; read back by
     * getInputParameterOfControl.
     */
    private Map<String, String>                    dataSourceMapping;
    /**
     * Maps a control name, or a subtable view name, to the query that supplies its content.
     */
    private Map<String, Query>                     controlQueryMappings;
    /**
     * Maps a control name, or "view:control" for subtable cells, to the result column read for
     * that control.
     */
    private Map<String, String>                    controlColumnMappings;
    /**
     * Queries run in insertion order by executeAllQueries.
     */
    private List<Query>                            queries;
    /**
     * Maps a UDT parameter name to its type name; "container" and "subtable" are compared
     * case-insensitively.
     */
    private Map<String, String>                    dataSourceToUDTTypeMapping;

    private final RuntimeContext                   rc;

    /**
     * All maps and the query list start empty; rc is dereferenced by most methods, so it must be
     * set for them to work.
     */
    public DataManager(RuntimeContext rc)
    {
        this.rc = rc;

        initialInputValues = new HashMap<String, String>();
        postedValues = new HashMap<String, String>();
        dataDestinationMapping = new HashMap<String, String>();
        dataSourceMapping = new HashMap<String, String>();
        controlQueryMappings = new HashMap<String, Query>();
        controlColumnMappings = new HashMap<String, String>();
        queries = new ArrayList<Query>();
        dataSourceToUDTTypeMapping = new HashMap<String, String>();
    }

    public void addDataSourceToUDTType(String dataSource, String udtType)
    {
        dataSourceToUDTTypeMapping.put(dataSource, udtType);
    }

    /**
     * Returns "" rather than null for an unregistered data source, so addDataSource can call
     * toLowerCase on the result directly.
     */
    public String getUDTTypeMappedToDataSource(String dataSource)
    {
        String udtType = "";
        if (dataSourceToUDTTypeMapping.containsKey(dataSource))
        {
            udtType = dataSourceToUDTTypeMapping.get(dataSource);
        }
        return udtType;
    }

    public void addControlQueryMapping(String controlName, Query query)
    {
        controlQueryMappings.put(controlName, query);
    }

    /**
     * Returns null when no query is mapped to the control.
     */
    public Query getQueryMappedToControl(String controlName)
    {
        return controlQueryMappings.get(controlName);
    }

    public void addControlColumnMapping(String controlName, String columnName)
    {
        controlColumnMappings.put(controlName, columnName);
    }

    /**
     * Returns null when no column is mapped, which the query readers treat as "use the first
     * column" or the label/value fallback.
     */
    public String getColumnMappedToControl(String controlName)
    {
        return controlColumnMappings.get(controlName);
    }

    public void addQuery(Query newQuery)
    {
        queries.add(newQuery);
    }

    /**
     * Runs every registered query once, in the order added, with no subtable view and row 0; the
     * parameter values come from initialInputValues when the action code is 1 and from
     * postedValues otherwise.
     */
    public void executeAllQueries()
    {
        rc.getLogger().log(Level.INFO, "executeAllQueries started");
        Iterator<Query> it = queries.iterator();
        while (it.hasNext())
        {
            Query query = it.next();
            rc.getLogger().info("executing query: " + query.getName());
            if (rc.getAction() != 1)
            {
                query.execute(postedValues, null, 0);
            }
            else
            {
                query.execute(initialInputValues, null, 0);
            }
        }
        rc.getLogger().info("executeAllQueries completed");
    }

    /**
     * An empty data source is ignored. A plain name is read as an input parameter value.
     * "param|element" is read from the container or subtable registered for param and formatted
     * for display according to the element's data type. Example: source "order|amt", control
     * "amt", view "items" and a subtable of 2 rows give the keys "items:amt:1" and "items:amt:2".
     */
    public void addDataSource(String dataSource, String controlName, Subtableview subtableView)
    {
        if (!dataSource.equals(""))
        {
            dataSourceMapping.put(controlName, dataSource);
            String dataSourceValue = "";
            if (dataSource.contains("|"))
            {
                // The pipe is escaped because split takes a regular expression; only the first two
                // parts are used.
                String[] dataSources = dataSource.split("\\|");
                // check whether the data source is a Container or a Subtable
                String udtType = getUDTTypeMappedToDataSource(dataSources[0]);
                // When the parameter is registered as neither container nor subtable, no branch
                // runs and dataSourceValue stays "".
                if ("container".equals(udtType.toLowerCase()))
                {
                    Container container = rc.getUDTManager().getContainer(dataSources[0]);
                    dataSourceValue = container.getValueFromUDT(dataSources[1]);
                    AdeptDataType dataType = container.getDataType(dataSources[1]);
                    switch (dataType)
                    {
                    case BOOLEAN:
                    {
                        boolean value;
                        // "true" and "false" match case-insensitively; any other non-empty text
                        // counts as true and an empty string as false, so "yes" becomes true.
                        if (dataSourceValue.equalsIgnoreCase("true"))
                        {
                            value = true;
                        }
                        else if (dataSourceValue.equalsIgnoreCase("false"))
                        {
                            value = false;
                        }
                        else
                        {
                            value = dataSourceValue.length() > 0;
                        }

                        dataSourceValue = rc.getValueConverter().formatBoolean(controlName, value);
                        break;
                    }
                    case FLOAT:
                        try
                        {
                            // A value that is not a valid double is kept as the raw stored text.
                            double value = Double.parseDouble(dataSourceValue);
                            dataSourceValue = rc.getValueConverter().formatFloat(controlName, value);
                        }
                        catch (NumberFormatException e)
                        {
                            // ignore this
                        }
                        break;
                    case DATE:
                        try
                        {
                            // Stored dates are read as UTC with millisecond precision, the same
                            // pattern getValueForOutputParameter writes; text that does not parse
                            // is kept unchanged.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));

                            Date value = df.parse(dataSourceValue);
                            dataSourceValue = rc.getValueConverter().formatDate(controlName, value);
                        }
                        catch (ParseException e)
                        {
                            // ignore this
                        }
                        break;
                    default:
                        break;
                    }
                }
                else if ("subtable".equals(udtType.toLowerCase()))
                {
                    Subtable subtable = rc.getUDTManager().getSubtable(dataSources[0]);

                    int rowCount = subtable.getRowCount();

                    // Subtable rows are 1-based, so the loop runs from 1 to rowCount inclusive and
                    // does nothing for an empty subtable.
                    for (int i = 1; i <= rowCount; i++)
                    {
                        dataSourceValue = subtable.getValueFromUDT(dataSources[1], i);

                        // The data type is the same for every row; it is looked up again on each
                        // pass.
                        AdeptDataType dataType = subtable.getDataType(dataSources[1]);
                        switch (dataType)
                        {
                        case BOOLEAN:
                        {
                            boolean value;
                            if (dataSourceValue.equalsIgnoreCase("true"))
                            {
                                value = true;
                            }
                            else if (dataSourceValue.equalsIgnoreCase("false"))
                            {
                                value = false;
                            }
                            else
                            {
                                value = dataSourceValue.length() > 0;
                            }

                            dataSourceValue = rc.getValueConverter().formatBoolean(controlName, value);
                            break;
                        }
                        case FLOAT:
                            try
                            {
                                double value = Double.parseDouble(dataSourceValue);
                                dataSourceValue = rc.getValueConverter().formatFloat(controlName, value);
                            }
                            catch (NumberFormatException e)
                            {
                                // ignore this
                            }
                            break;
                        case DATE:
                            try
                            {
                                // Same UTC pattern as the container branch, so container and
                                // subtable dates round-trip the same way.
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                                Date value = df.parse(dataSourceValue);
                                dataSourceValue = rc.getValueConverter().formatDate(controlName, value);
                            }
                            catch (ParseException e)
                            {
                                // ignore this
                            }
                            break;
                        default:
                            break;
                        }
                        // Each cell gets its own key, for example view "items", control "amt" and
                        // row 3 give "items:amt:3".
                        String newElementName = subtableView.getName() + ":" + controlName + ":" + i;
                        initialInputValues.put(newElementName, dataSourceValue);
                    }
                    // The view's row count is only set for non-empty subtables, so an empty
                    // subtable leaves the view's count as it was.
                    if (rowCount != 0)
                    {
                        subtableView.setRowCount(rowCount);
                    }
                }
            }
            else
            {
                // A source without a pipe is taken as the name of a process input parameter.
                dataSourceValue = rc.getInputParameterManager().getInputParameterValue(dataSource);
            }

            // Stores the value unless the control already has one and the new value is empty, so
            // an empty result never overwrites an earlier non-empty one. For a subtable source
            // dataSourceValue holds the last row's value, or "" when there are no rows.
            if (!initialInputValues.containsKey(controlName) || !dataSourceValue.equals(""))
            {
                initialInputValues.put(controlName, dataSourceValue);
            }
        }
    }

    /**
     * Clears the map first, so controls missing from the new submission lose their old values; the
     * entries are copied, and the caller's map is not kept.
     */
    public void setPostedValues(Map<String, String> intermediateValues)
    {
        postedValues.clear();
        postedValues.putAll(intermediateValues);
    }

    /**
     * Records each uploaded attachment and looks for an output parameter mapped to the same
     * element. USERDEFINED outputs are left to getValueForOutputParameter, URI outputs get the
     * stored file's URI (or "") in postedValues, other types are logged and skipped, and elements
     * with no mapped output are only recorded.
     */
    public void setPostedFiles(Map<String, Attachment> intermediateFileValues)
    {
        for (String elementName : intermediateFileValues.keySet())
        {
            Attachment attachment = intermediateFileValues.get(elementName);
            postedFiles.put(elementName, attachment);

            String outputParamName = null;

            Set<Entry<String, String>> dataDestinationEntries = dataDestinationMapping.entrySet();
            // A reverse search by value; when several parameters map to the same element, the
            // first one in HashMap order wins.
            for (Entry<String, String> entry : dataDestinationEntries)
            {
                if (entry.getValue().equals(elementName))
                {
                    outputParamName = entry.getKey();
                    break;
                }
            }

            if (outputParamName != null)
            {
                // The match must be a plain parameter name, since it is looked up directly among
                // the activity's output parameters.
                ProcessModelParameter outputParam = rc.getActivityData().getOutputParam(outputParamName);
                if (outputParam.getDataType() == AdeptDataType.USERDEFINED)
                {
                    // will be handled by method getValueForOutputParameter(pmpName, pmpDataType, pmpUDTName)
                    continue;
                }
                else if (outputParam.getDataType() == AdeptDataType.URI)
                {
                    // An upload with no attachment, or with an empty file name and zero size,
                    // counts as "no file" and clears the output instead of storing an empty file.
                    if (attachment == null || (attachment.getFileName().length() == 0 && attachment.getSize() == 0))
                    {
                        postedValues.put(elementName, "");
                    }
                    else
                    {
                        File storedFile = storePostedFile(elementName, attachment);
                        URI storedFileURI = storedFile.toURI();
                        postedValues.put(elementName, storedFileURI.toString());
                    }
                    continue;
                }

                String msg = "File uploads can only be mapped to output parameters with "
                        + "type URI or USERDEFINED! '%s' has the data type %s. Skipping.";
                msg = String.format(msg, outputParamName, outputParam.getDataType());
                rc.getLogger().severe(msg);
            }
        }
    }

    /**
     * Writes the attachment below the configured FileStorePath and returns the new file. The path
     * is root/instanceLogId/nodeID/timestamp$encodedControl$fileName; for example, control "doc 1"
     * and file "report.pdf" give a name ending in "$doc+1$report.pdf". A missing FileStorePath
     * throws before anything is written.
     */
    public File storePostedFile(String controlName, Attachment attachment)
    {
        String fileStorePath = rc.getActivityData().getConfString("FileStorePath");
        if (fileStorePath == null)
        {
            String msg = "Cannot store attachment to file system because no FileStorePath was configured!";
            throw new ApplicationEnvironmentException(msg, 1L);
        }

        // compute target directory/path for storing uploads
        // ( fileStoreRoot / instanceLogId / nodeID / uploadTimeStamp$controlName$filename.ext )
        File fileStoreRoot = new File(fileStorePath);
        // The instance and node directories come from the session's process instance reference, so
        // uploads from different instances and nodes go to separate folders.
        File instanceDir = new File(fileStoreRoot, rc.getSessionContext().getEBPInstanceReference().getInstanceLogId()
                .toString());
        File nodeDir = new File(instanceDir, Integer.toString(rc.getSessionContext().getEBPInstanceReference()
                .getNodeID()));

        // ensure storage folder exists
        if (!nodeDir.isDirectory() && !nodeDir.mkdirs())
        {
            String msg = "Attachment directory '%s' could not be created!";
            msg = String.format(msg, nodeDir.toString());
            rc.getLogger().severe(msg);
            throw new ApplicationEnvironmentException(msg, 1L);
        }

        // determine timestamp
        DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // Second-resolution timestamp in the JVM's default time zone, formatted like
        // 20240101-120000 in shape.
        String fileName = df.format(new Date());

        // append parameter name (= control name)
        try
        {
            // URL encoding keeps characters such as ':' in subtable keys and spaces out of the
            // file name; "items:doc:1" becomes "items%3Adoc%3A1".
            fileName += "$" + URLEncoder.encode(controlName, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            String msg = "UTF-8 encoding is required but not available!";
            throw new ApplicationEnvironmentException(msg, 1L, ex);
        }

        // finally, append originally posted filename
        fileName += "$" + new File(attachment.getFileName()).getName();

        // copy input stream to file
        File storedFile = new File(nodeDir, fileName);
        // Helper writes the attachment's data stream to the computed path and logs through the
        // context logger.
        Helper.inputStreamToFile(attachment.getData(), storedFile.getPath(), rc.getLogger());

        return storedFile;
    }

    /**
     * Builds combo box entries from the control's mapped query. With a mapped column, each row's
     * value in that column serves as both value and label. Otherwise the columns "label" and
     * "value" are used, or else the first two columns, or one column for both. Rows with a null
     * value are skipped, and an unmapped control gives an empty list and a severe log entry.
     */
    public Entries getComboBoxEntries(String elementName, String subtableView, int rowIndex)
    {
        Entries result = new Entries();

        if (controlQueryMappings.containsKey(elementName))
        {
            Query query = controlQueryMappings.get(elementName);
            // The query is re-run only for subtable cells and only when the action code is not 4;
            // top-level controls and action code 4 read whatever result the query already holds.
            if (rc.getAction() != 4 && subtableView != null)
            {
                rc.getLogger().info("executing query for subtable row: " + query.getName());
                if (rc.getAction() != 1)
                {
                    query.execute(postedValues, subtableView, rowIndex);
                }
                else
                {
                    query.execute(initialInputValues, subtableView, rowIndex);
                }
            }
            CachedQueryResult queryResult = query.getQueryResult();

            if (controlColumnMappings.containsKey(elementName))
            {
                String mappedColumnName = controlColumnMappings.get(elementName);
                // CachedQueryResult iterates over its rows in order.
                for (Row row : queryResult)
                {
                    String value = row.getString(mappedColumnName);
                    if (value == null)
                    {
                        String msg = "Skipping entry of combo box '%s' because it has a null value.";
                        msg = String.format(msg, elementName);
                        rc.getLogger().log(Level.SEVERE, msg);
                        continue;
                    }
                    result.addEntry(value, value);
                }
            }
            else
            {
                // check if result contains columns named 'label' and 'value'
                boolean labelValueColumns = queryResult.indexOfColumn("label") > -1
                        && queryResult.indexOfColumn("value") > -1;

                for (Row row : queryResult)
                {
                    String label;
                    String value;

                    if (labelValueColumns)
                    {
                        label = row.getString("label");
                        value = row.getString("value");
                    }
                    else if (queryResult.getColumnCount() > 1)
                    {
                        // fall back to using the first two columns
                        label = row.getString(1);
                        value = row.getString(2);
                    }
                    else
                    {
                        // only one column, use it for both its purposes
                        label = value = row.getString(1);
                    }

                    if (label == null)
                    {
                        // A missing label is replaced by a placeholder text but the entry is kept,
                        // whereas a missing value drops the entry.
                        label = "<label missing>";
                        String msg = "Label missing for entry of combo box '%s'.";
                        msg = String.format(msg, elementName);
                        rc.getLogger().log(Level.SEVERE, msg);
                    }

                    if (value == null)
                    {
                        String msg = "Skipping entry of combo box '%s' because it has a null value.";
                        msg = String.format(msg, elementName);
                        rc.getLogger().log(Level.SEVERE, msg);
                        continue;
                    }
                    // addEntry takes the value first and the label second.
                    result.addEntry(value, label);
                }
            }
        }
        else
        {
            rc.getLogger().severe(
                    "ComboBox " + elementName + " (fillmode=database) isn't mapped to a query!");
        }

        return result;
    }

    /**
     * Returns the text for a database-filled text box, never null. A directly mapped control reads
     * the first row, from its mapped column or the first column. A cell of a subtable view whose
     * own query is mapped reads row rowIndex of that result, from the column mapped to
     * "view:control". Example: a result of 3 rows and rowIndex 5 give "".
     */
    public String getQueryResultForTextbox(String elementName, String subtableView, int rowIndex)
    {
        String value = null;

        if (controlQueryMappings.containsKey(elementName))
        {
            Query query = controlQueryMappings.get(elementName);
            // Re-run rules match getComboBoxEntries: only for subtable cells and only when the
            // action code is not 4.
            if (rc.getAction() != 4 && subtableView != null)
            {
                rc.getLogger().info("executing query for subtable row: " + query.getName());
                if (rc.getAction() != 1)
                {
                    query.execute(postedValues, subtableView, rowIndex);
                }
                else
                {
                    query.execute(initialInputValues, subtableView, rowIndex);
                }
            }
            CachedQueryResult queryResult = query.getQueryResult();
            // get first row of query result
            if (queryResult.getRowCount() > 0)
            {
                Row row = queryResult.getRow(1);
                if (controlColumnMappings.containsKey(elementName))
                {
                    String columnName = controlColumnMappings.get(elementName);
                    value = row.getString(columnName);
                }
                else
                // get first column of result
                {
                    value = row.getString(1);
                }
            }
        }
        else if (subtableView != null && controlQueryMappings.containsKey(subtableView))
        {
            // Row indices start at 1, so 0 or a negative row gives an empty text without touching
            // the query.
            if (rowIndex > 0)
            {
                Query query = controlQueryMappings.get(subtableView);
                // This branch reads the view query's cached result and does not re-run it.
                CachedQueryResult queryResult = query.getQueryResult();
                // use row with index rowIndex
                if (queryResult.getRowCount() >= rowIndex)
                {
                    Row row = queryResult.getRow(rowIndex);
                    if (controlColumnMappings.containsKey(subtableView + ":" + elementName))
                    {
                        String columnName = controlColumnMappings.get(subtableView + ":" + elementName);
                        value = row.getString(columnName);
                    }
                    else
                    // get first column of result
                    {
                        value = row.getString(1);
                    }
                }
                else
                {
                    value = "";
                }
            }
            else
            {
                value = "";
            }

        }
        else
        {
            rc.getLogger().severe(
                    "TextBox " + elementName + " (fillmode=database) isn't mapped to a query!");
        }
        // Null from an unmapped control or a null cell is turned into "" so callers always get a
        // string.
        if (value == null)
        {
            value = "";
        }
        return value;
    }

    /**
     * Returns the live map, so changes made by callers change this manager's state.
     */
    public Map<String, String> getPostedValues()
    {
        return postedValues;
    }

    /**
     * Returns the live map; callers can add render values through it as well as through
     * addInitialInputValue.
     */
    public Map<String, String> getInitialInputValues()
    {
        return initialInputValues;
    }

    /**
     * Returns the live map of output parameter (or "parameter|element") to control name.
     */
    public Map<String, String> getDataDestinationMapping()
    {
        return dataDestinationMapping;
    }

    /**
     * An empty destination is ignored; a second mapping for the same destination replaces the
     * first.
     */
    public void addDataDestinationMapping(String dataDestination, String elementName)
    {
        if (!dataDestination.equals(""))
        {
            dataDestinationMapping.put(dataDestination, elementName);
        }
    }

    /**
     * Retrieves the name of the input parameter that is mapped to the control with the given elementName.
     * 
     * @param elementName
     *            The name of the control.
     * @return The name of the mapped input parameter, null if there is no such parameter.
     */
    public String getInputParameterOfControl(String elementName)
    {
        return dataSourceMapping.get(elementName);
    }

    /**
     * Retrieves the name of the output parameter that is mapped to the control with the given elementName.
     * 
     * @param elementName
     *            The name of the control.
     * @return The name of the mapped output parameter, null if there is no such parameter.
     */
    public String getOutputParameterOfControl(String elementName)
    {
        // A linear reverse search; when several parameters map to the same control, the first in
        // HashMap order is returned.
        for (Map.Entry<String, String> entry : dataDestinationMapping.entrySet())
        {
            if (entry.getValue().equals(elementName))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Reads the form's data definition. For each input mapping, then each output mapping, it
     * creates the named container or subtable unless the UDT manager already has a container under
     * the parameter name, so a parameter listed as both input and output is normally created once.
     * containername is checked before subtablename, a name missing from the definition throws, and
     * a mapping with neither name only logs a warning. Last, a database connection is created for
     * each Connection element.
     */
    public void processDataNode(Element dataElement)
    {
        // get containers
        Element containersNode = XMLTools.getChildElementByTagName(dataElement, "Containers");
        Element subtablesNode = XMLTools.getChildElementByTagName(dataElement, "Subtables");

        Element parameterMappings = XMLTools.getChildElementByTagName(dataElement, "ParameterMappings");

        // The Mapping elements sit under ParameterMappings/Input and ParameterMappings/Output.
        Element[] inputParameterMappings = XMLTools.getChildElementsByTagName(
                XMLTools.getChildElementByTagName(parameterMappings, "Input"), "Mapping");

        Element[] outputParameterMappings = XMLTools.getChildElementsByTagName(
                XMLTools.getChildElementByTagName(parameterMappings, "Output"), "Mapping");

        for (int i = 0; i < inputParameterMappings.length; i++)
        {
            Element ipm = inputParameterMappings[i];
            String parameterName = ipm.getAttribute("parametername");

            if (!rc.getUDTManager().containerExists(parameterName))
            {
                String containerName = ipm.getAttribute("containername");
                String subtableName = ipm.getAttribute("subtablename");

                if (!containerName.equals(""))
                {
                    Element containerContentElement = XMLTools.getChildElementWithAttributeValue(containersNode,
                            "name", containerName);
                    if (containerContentElement == null)
                    {
                        String msg = "The container '%s' (mapped to input parameter '%s') was not found in the form definition.";
                        msg = String.format(msg, containerName, parameterName);
                        throw new RuntimeException(msg);
                    }
                    else
                    {
                        rc.getUDTManager().createNewContainer(parameterName, containerContentElement);
                    }
                }
                else if (!subtableName.equals(""))
                {
                    Element subtableContentElement = XMLTools.getChildElementWithAttributeValue(subtablesNode, "name",
                            subtableName);
                    if (subtableContentElement == null)
                    {
                        String msg = "The subtable '%s' (mapped to input parameter '%s') was not found in the form definition.";
                        msg = String.format(msg, subtableName, parameterName);
                        throw new RuntimeException(msg);
                    }
                    else
                    {
                        Subtable newSubtable = rc.getUDTManager().createNewSubtable(parameterName,
                                subtableContentElement);
                        // The subtable records the name of its view for later rendering.
                        newSubtable.setSubtableView(subtableName);
                    }
                }
                else
                {
                    rc.getLogger().warning("UDT element name for input parameter <" + parameterName + "> not given!");
                }
            }
        }

        for (int i = 0; i < outputParameterMappings.length; i++)
        {
            Element opm = outputParameterMappings[i];
            String parameterName = opm.getAttribute("parametername");

            if (!rc.getUDTManager().containerExists(parameterName))
            {
                String containerName = opm.getAttribute("containername");
                String subtableName = opm.getAttribute("subtablename");

                if (!containerName.equals(""))
                {
                    Element containerContentNode = XMLTools.getChildElementWithAttributeValue(containersNode, "name",
                            containerName);
                    if (containerContentNode == null)
                    {
                        String msg = "The container '%s' (mapped to output parameter '%s') was not found in the form definition.";
                        msg = String.format(msg, containerName, parameterName);
                        throw new RuntimeException(msg);
                    }
                    else
                    {
                        rc.getUDTManager().createNewContainer(parameterName, containerContentNode);
                    }
                }
                else if (!subtableName.equals(""))
                {
                    Element subtableContentElement = XMLTools.getChildElementWithAttributeValue(subtablesNode, "name",
                            subtableName);

                    if (subtableContentElement == null)
                    {
                        String msg = "The subtable '%s' (mapped to output parameter '%s') was not found in the form definition.";
                        msg = String.format(msg, subtableName, parameterName);
                        throw new RuntimeException(msg);
                    }
                    else
                    {
                        Subtable newSubtable = rc.getUDTManager().createNewSubtable(parameterName,
                                subtableContentElement);
                        newSubtable.setSubtableView(subtableName);
                    }
                }
                else
                {
                    rc.getLogger().warning("UDT element name for output parameter <" + parameterName + "> not given!");
                }
            }
        }

        // get connections
        NodeList connectionNodes = dataElement.getElementsByTagName("Connection");

        for (int i = 0; i < connectionNodes.getLength(); i++)
        {
            Element connectionElement = (Element) connectionNodes.item(i);

            String id = connectionElement.getAttribute("id");
            String name = connectionElement.getAttribute("name");
            if (name == null)
                name = "";

            // The connection manager receives the element itself, so it can read the connection's
            // settings from it.
            rc.getDBConnectionManager().createConnection(id, name, connectionElement);
        }

    }

    /**
     * For a non-USERDEFINED type, returns the posted value of the mapped control, or "" when there
     * is none. For a container, every "pmpName|element" destination is parsed from its control's
     * posted text by data type and written into the container, and "" is returned. For a subtable,
     * the rows are rebuilt from the posted cells and "" is returned.
     */
    public String getValueForOutputParameter(String pmpName, String pmpDataType, String pmpUDTName)
    {
        String outputValue = "";
        if ("USERDEFINED".equals(pmpDataType))
        {
            if ("container".equals(pmpUDTName.toLowerCase()))
            {
                for (String key : dataDestinationMapping.keySet())
                {
                    // Destination keys for UDT fields have the form "parameter|element"; only keys
                    // whose first part equals pmpName are used.
                    String[] keyArray = key.split("\\|");
                    if (keyArray[0].equals(pmpName))
                    {
                        String udtElementID = keyArray[1];
                        String controlName = getControlMappedToOutputParameter(key);
                        String udtElementValue = getPostedValue(controlName);
                        Container container = rc.getUDTManager().getContainer(pmpName);

                        AdeptDataType dataType = container.getDataType(udtElementID);
                        switch (dataType)
                        {
                        case BOOLEAN:
                            // The parsed Boolean is stored as "true" or "false".
                            Boolean value = rc.getValueConverter().parseBoolean(controlName, udtElementValue);
                            udtElementValue = value.toString();
                            break;
                        case FLOAT:
                            Double value2 = rc.getValueConverter().parseFloat(controlName, udtElementValue);
                            // When the posted text cannot be parsed as a float, the raw text is
                            // stored unchanged.
                            if (value2 != null)
                            {
                                udtElementValue = value2.toString();
                            }
                            else
                            {
                                // ignore this
                            }
                            break;
                        case DATE:
                            Date value3 = rc.getValueConverter().parseDate(controlName, udtElementValue);
                            if (value3 != null)
                            {
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                                // Dates are written in the same UTC millisecond pattern
                                // addDataSource reads, so values round-trip between render and
                                // submit.
                                udtElementValue = df.format(value3);
                            }
                            else
                            {
                                // ignore this
                            }
                            break;
                        default:
                            break;
                        }

                        container.insertValueIntoUDT(udtElementID, udtElementValue);
                    }
                }
            }
            else if ("subtable".equals(pmpUDTName.toLowerCase()))
            {
                Subtable subtable = rc.getUDTManager().getSubtable(pmpName);

                subtable.clearSubtableRows(); // otherwise, subtable values would be appended to existing rows on
                                              // re-rendering
                for (String key : dataDestinationMapping.keySet())
                {
                    String[] keyArray = key.split("\\|");
                    // The length check skips the plain key pmpName itself, which maps the
                    // parameter to its subtable view.
                    if (keyArray[0].equals(pmpName) && keyArray.length > 1)
                    {
                        String udtElementID = keyArray[1];
                        String elementName = getControlMappedToOutputParameter(key);
                        // The plain key pmpName gives the name of the subtable view control.
                        String subtableViewName = getControlMappedToOutputParameter(keyArray[0]);
                        // Requires a posted "<view>_count" value; a missing or non-numeric count
                        // makes Integer.parseInt throw NumberFormatException.
                        int rowCount = Integer.parseInt(postedValues.get(subtableViewName + "_count"));

                        for (int i = 1; i <= rowCount; i++)
                        {
                            // Cell keys follow the render convention, for example view "items",
                            // element "amt" and row 2 give "items:amt:2".
                            String controlName = subtableViewName + ":" + elementName + ":" + i;
                            String udtElementValue;
                            if (i == 0)
                            {
                                udtElementValue = "";
                            }
                            else
                            {
                                udtElementValue = getPostedValues().get(controlName);
                                if (udtElementValue == null)
                                {
                                    // no posted value, check for file
                                    Attachment attachment = getPostedFiles().get(controlName);
                                    if (attachment == null
                                            || (attachment.getFileName().length() == 0 && attachment.getSize() == 0))
                                    {
                                        udtElementValue = "";
                                    }
                                    else
                                    {
                                        File storedFile = storePostedFile(controlName, attachment);
                                        udtElementValue = storedFile.toURI().toString();
                                    }
                                }

                                if (udtElementValue == null)
                                    udtElementValue = "";
                            }

                            AdeptDataType dataType = subtable.getDataType(udtElementID);
                            switch (dataType)
                            {
                            case BOOLEAN:
                                Boolean value = rc.getValueConverter().parseBoolean(controlName, udtElementValue);
                                udtElementValue = value.toString();
                                break;
                            case FLOAT:
                                Double value2 = rc.getValueConverter().parseFloat(controlName, udtElementValue);
                                if (value2 != null)
                                {
                                    udtElementValue = value2.toString();
                                }
                                else
                                {
                                    // ignore this
                                }
                                break;
                            case DATE:
                                Date value3 = rc.getValueConverter().parseDate(controlName, udtElementValue);
                                if (value3 != null)
                                {
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                    df.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    udtElementValue = df.format(value3);
                                }
                                else
                                {
                                    // ignore this
                                }
                                break;
                            default:
                                break;
                            }

                            // Values go into row i, 1-based, matching the row numbers in the
                            // control keys.
                            subtable.insertValueIntoUDT(udtElementID, udtElementValue, i);
                        }
                    }
                }
            }
        }
        else
        {
            // A plain output parameter maps straight to one control; "" comes back when no control
            // or no posted value exists.
            String elementName = getControlMappedToOutputParameter(pmpName);
            outputValue = getPostedValue(elementName);
        }
        return outputValue;
    }

    /** Returns the control mapped to the given output parameter */
    public String getControlMappedToOutputParameter(String pmpName)
    {
        // Returns "" when the parameter has no mapped control, so getPostedValue is then called
        // with "".
        String controlName = "";

        if (dataDestinationMapping.containsKey(pmpName))
        {
            controlName = dataDestinationMapping.get(pmpName);
        }
        return controlName;
    }

    /**
     * Returns "" when no initial value exists for the element.
     */
    public String getInitialInputValue(String elementName)
    {
        String value = "";
        if (initialInputValues.containsKey(elementName))
        {
            value = initialInputValues.get(elementName);
        }
        return value;
    }

    /**
     * Overwrites any earlier value for the same element.
     */
    public void addInitialInputValue(String elementName, String inputValue)
    {
        initialInputValues.put(elementName, inputValue);
    }

    /**
     * Returns "" when the element was not posted.
     */
    public String getPostedValue(String elementName)
    {
        String value = "";
        if (postedValues.containsKey(elementName))
        {
            value = postedValues.get(elementName);
        }
        return value;
    }

    /**
     * Returns null when no file was posted for the element.
     */
    public Attachment getPostedFileForUDT(String elementName)
    {
        return postedFiles.get(elementName);
    }

    /**
     * Returns the live map, which getValueForOutputParameter reads for subtable file cells.
     */
    public Map<String, Attachment> getPostedFiles()
    {
        return postedFiles;
    }

}
