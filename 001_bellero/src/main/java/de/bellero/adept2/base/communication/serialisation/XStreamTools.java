package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.FileTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.security.SignedObject;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * This class allows the deserialisation of messages received from other nodes or the serialisation of messages that should be send to
 * other nodes.
 *
 * @param <I>
 *            The type of messages that will be passed to the {@link #serialise(java.net.URI, Object)}-method.
 * @param <O>
 *            The type of messages that will be returned by the {@link #deserialise(byte[])} -method.
 */
public class XStreamTools<I, O>
{
    /**
     * Passing a zero-length indenter makes PrettyPrintWriter write nested elements without
     * indentation.
     */
    protected final char[] EMPTY_INDENT = new char[0];

    /** The logger to use. */
    protected final Logger logger;

    /** The instance of xStream to use. */
    protected final XStream xStream;

    /**
     * Creates a new {@link XStreamTools} instance using the given {@link LogService} to get a support logger.
     *
     * @param logService
     *            The {@link LogService} to use to get a support logger.
     * @param allowedWildcardTypes
     *            a list of wildcard types that should be allowed for deserialisation
     */
    public XStreamTools(LogService logService, final Collection<String> allowedWildcardTypes)
    {
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.xStream = new XStream(new JVM().bestReflectionProvider());

        // register converter
        Logger convLogger = logService.getClassSpecificJulLogger(SerialisableConfigurationConverter.class);
        xStream.registerConverter(new SerialisableConfigurationConverter(xStream, convLogger));

        // setup default object-restriction
        this.xStream.ignoreUnknownElements();
        // This must run before the allow calls. It installs a deny-all permission, which clears
        // earlier permissions, and then adds the defaults.
        XStream.setupDefaultSecurity(this.xStream);

        // allow BelleRo-classes
        final String[] allowed;
        int i = 0;
        if (null == allowedWildcardTypes)
        {
            // The last four slots hold the fixed patterns. Caller types fill the front, so two
            // caller types give length 6 with the fixed patterns at indices 2 to 5.
            allowed = new String[4];
        }
        else
        {
            allowed = new String[allowedWildcardTypes.size() + 4];
            for (String type : allowedWildcardTypes)
            {
                allowed[i++] = type;
            }
        }
        // "**" also matches subpackages, while "*" below matches only classes directly in that
        // package.
        allowed[i++] = "de.bellero.adept2.**";
        allowed[i++] = "org.apache.commons.configuration2.**";
        allowed[i++] = "org.apache.commons.text.**";
        // i is not incremented because this is the last slot, at index length - 1.
        allowed[i] = "javax.security.auth.callback.*";
        this.xStream.allowTypesByWildcard(allowed);
        // SignedObject lies outside every wildcard, so it has to be allowed explicitly.
        this.xStream.allowTypes(new Class<?>[] { SignedObject.class });
    }

    /**
     * Creates a new {@link XStreamTools} instance using the given {@link Logger} for loging.
     *
     * @param logger
     *            The {@link Logger} to use for loging.
     * @param allowedWildcardTypes
     *            a list of wildcard types that should be allowed for deserialisation
     */
    public XStreamTools(Logger logger, final Collection<String> allowedWildcardTypes)
    {
        this.logger = logger;
        this.xStream = new XStream(new JVM().bestReflectionProvider());

        // register converter
        xStream.registerConverter(new SerialisableConfigurationConverter(xStream, logger));

        // setup default object-restriction
        XStream.setupDefaultSecurity(this.xStream);

        // allow BelleRo-classes
        final String[] allowed;
        int i = 0;
        if (null == allowedWildcardTypes)
        {
            allowed = new String[4];
        }
        else
        {
            allowed = new String[allowedWildcardTypes.size() + 4];
            for (String type : allowedWildcardTypes)
            {
                allowed[i++] = type;
            }
        }
        allowed[i++] = "de.bellero.adept2.**";
        allowed[i++] = "org.apache.commons.configuration2.**";
        allowed[i++] = "org.apache.commons.text.**";
        allowed[i] = "javax.security.auth.callback.*";
        this.xStream.allowTypesByWildcard(allowed);
        this.xStream.allowTypes(new Class<?>[] { SignedObject.class });
    }

    /**
     * Serialises the given input and returns the compressed byte representation.
     *
     * @param remoteIdentifier
     *            The identifier of the node that accepted the message.
     * @param input
     *            The message that should be serialised.
     * @return the byte array containing a byte representation of this message.
     * @throws CommunicationStackException
     *            if the serialisation fails for any reason.
     */
    public byte[] serialise(final URI remoteIdentifier, final I input)
            throws CommunicationStackException
    {
        if (logger.isLoggable(Level.FINE))
        {
            String msg = "Going to serialise Message '%s' that should be send to '%s'";
            logger.fine(String.format(msg, input, remoteIdentifier));
        }

        final byte[] serialisedInput;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // BEST_SPEED favours speed over compression ratio. Because the Deflater is passed in,
            // the stream does not end it, so the finally block below must end it to free native
            // memory.
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            try
            {
                OutputStream deflaterStream = new DeflaterOutputStream(out, deflater);
                Writer osw = new OutputStreamWriter(deflaterStream, GlobalProperties.getUtf8Charset());
                PrettyPrintWriter writer = new PrettyPrintWriter(osw, PrettyPrintWriter.XML_QUIRKS, EMPTY_INDENT,
                        new XmlFriendlyNameCoder());
                boolean writerOpen = true;
                try
                {
                    this.xStream.marshal(input, writer);
                    writer.flush();
                    // Closing cascades to the DeflaterOutputStream, which writes the remaining
                    // compressed data. Only after that is the byte array a complete zlib stream.
                    writer.close();
                    writerOpen = false;
                    serialisedInput = out.toByteArray();
                }
                finally
                {
                    // The writer is closed only if marshalling or flushing failed, so it is never
                    // closed twice.
                    if (writerOpen)
                    {
                        writer.close();
                    }
                }
            }
            finally
            {
                deflater.end();
            }
        }
        catch (RuntimeException e)
        {
            String msg = "Cannot serialise Message '%s' that should be send to '%s', because an exception occurred during serialisation!";
            msg = String.format(msg, input, remoteIdentifier);
            logger.log(Level.SEVERE, msg, e);
            throw new CommunicationStackException(msg, e);
        }

        if (logger.isLoggable(Level.FINE))
        {
            String msg = "Message '%s' that should be sent to '%s' was successfully serialised!";
            logger.fine(String.format(msg, input, remoteIdentifier));
        }
        return serialisedInput;
    }

    /**
     * Serialises the given input and writes it to the given stream.
     *
     * @param input
     *            The message that should be serialised.
     * @param os
     *            the OutputStream to write to
     * @throws CommunicationStackException
     *            if the serialisation fails for any reason.
     */
    public void serialise(final I input, final OutputStream os)
            throws CommunicationStackException
    {
        if (logger.isLoggable(Level.FINE))
        {
            String msg = "Going to serialise Message '%s'.";
            logger.fine(String.format(msg, input));
        }

        try
        {
            Writer osw = null;
            try
            {
                // Closing this writer also closes the caller's stream, so os cannot be used after
                // this method returns.
                osw = new OutputStreamWriter(os, GlobalProperties.getUtf8Charset());
                PrettyPrintWriter writer = new PrettyPrintWriter(osw, PrettyPrintWriter.XML_QUIRKS, EMPTY_INDENT,
                        new XmlFriendlyNameCoder());
                boolean writerOpen = true;
                try
                {
                    this.xStream.marshal(input, writer);
                    writer.flush();
                    writer.close();
                    writerOpen = false;
                }
                finally
                {
                    if (writerOpen)
                    {
                        writer.close();
                    }
                }
                try
                {
                    osw = FileTools.close(osw);
                }
                catch (IOException ioe)
                {
                    String msg = "Failed to close output stream that delivered the message to "
                            + "serialise due to an exception! Since the message has been "
                            + "written to the stream, I will continuing to process it.";
                    logger.log(Level.WARNING, msg, ioe);
                }
            }
            finally
            {
                FileTools.closeQuietly(osw);
            }
        }
        catch (RuntimeException e)
        {
            String msg = "Cannot serialise message '%s', because an exception occurred during serialisation!";
            msg = String.format(msg, input);
            logger.log(Level.SEVERE, msg, e);
            throw new CommunicationStackException(msg, e);
        }

        if (logger.isLoggable(Level.FINE))
        {
            String msg = "Message '%s' was successfully serialised!";
            logger.fine(String.format(msg, input));
        }
    }

    /**
     * Deserialises the given compressed byte array {@code input} and returns the message inside.
     *
     * @param input
     *            The byte array containing the byte representation of the message.
     * @return the message that was represented by the {@code input}.
     * @throws CommunicationStackException
     *            if the deserialisation fails for any reason.
     */
    @SuppressWarnings("unchecked")
    public O deserialise(final byte[] input)
            throws CommunicationStackException
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Started to deserialise input.");
        }

        // The input must be zlib-compressed as produced by serialise(URI, I). Plain XML bytes fail
        // to inflate.
        InputStream is = new InflaterInputStream(new ByteArrayInputStream(input));
        O result;
        try
        {
            InputStreamReader isr = new InputStreamReader(is, GlobalProperties.getUtf8Charset());
            // The cast is unchecked. A message of another type surfaces as a ClassCastException
            // only where the caller uses the result.
            result = (O) this.xStream.fromXML(isr);
        }
        catch (RuntimeException re)
        {
            String msg = "Failed to deserialise input, a runtime exception occurred!";
            // Unlike serialise, this failure is wrapped without being logged here.
            throw new CommunicationStackException(msg, re);
        }
        finally
        {
            try
            {
                // A failed close is only logged, because the message has already been read.
                is.close();
            }
            catch (IOException ioe)
            {
                String msg = "Failed to close input stream that delivered the message to "
                        + "serialise due to an exception! Since the message has been read "
                        + "from the stream, I will continuing to process it.";
                logger.log(Level.WARNING, msg, ioe);
            }
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Deserialised input successfully!");
        }
        return result;
    }

    /**
     * Directly deserialises the content of the given stream {@code is}.
     *
     * @param is
     *            the InputStream to read from
     * @return the message that was represented by the content of {@code is}.
     * @throws CommunicationStackException
     *            if the deserialisation fails for any reason.
     */
    @SuppressWarnings("unchecked")
    public O deserialise(final InputStream is)
            throws CommunicationStackException
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Started to deserialise input.");
        }

        InputStreamReader isr = null;
        O result;
        try
        {
            // Closing this reader below also closes the caller's stream. If fromXML throws, the
            // reader is not closed here.
            isr = new InputStreamReader(is, GlobalProperties.getUtf8Charset());
            result = (O) this.xStream.fromXML(isr);
        }
        catch (RuntimeException re)
        {
            String msg = "Failed to deserialise input, a runtime exception occurred!";
            throw new CommunicationStackException(msg, re);
        }

        try
        {
            isr = FileTools.close(isr);
        }
        catch (IOException ioe)
        {
            String msg = "Failed to close input stream that delivered the message to "
                    + "serialise due to an exception! Since the message has been read "
                    + "from the stream, I will continuing to process it.";
            logger.log(Level.WARNING, msg, ioe);
        }
        finally
        {
            FileTools.closeQuietly(isr);
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Deserialised input successfully!");
        }
        return result;
    }
}
