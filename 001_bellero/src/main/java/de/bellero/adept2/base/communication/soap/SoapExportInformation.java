package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

/**
 * Internal (Base) class only to be handled within soap-communication.
 */
class SoapExportInformation
{
    /** Type of service. */
    public final String serviceType;

    /** Simple service name like 'MergeClientService' */
    public final String simpleServiceName;

    /** Interface of the service */
    public final Class<? extends ADEPT2Service> serviceInterface;

    /** The endpoint class to use to forward the request to. */
    public final Class<?> endpointClass;

    /**
     * Create a new {@link SoapExportInformation}
     *
     * @param serviceType
     *            type of the service
     * @param simpleServiceName
     *            simple name of the service (like 'MergeClientService')
     * @param serviceInterface
     *            interface for the service contract
     * @param endpointClass
     *            type of the related endpoint-class
     */
    public SoapExportInformation(final String serviceType,
            final String simpleServiceName,
            final Class<? extends ADEPT2Service> serviceInterface,
            final Class<?> endpointClass)
    {
        // All four fields are non-null for every instance built here, so the null branches in
        // equals never apply to them.
        ArgChecks.notNull(serviceType, "serviceType");
        ArgChecks.notNull(simpleServiceName, "simpleServiceName");
        ArgChecks.notNull(serviceInterface, "serviceInterface");
        ArgChecks.notNull(endpointClass, "endpointClass");

        this.serviceType = serviceType;
        this.simpleServiceName = simpleServiceName;
        this.serviceInterface = serviceInterface;
        this.endpointClass = endpointClass;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode() */
    @Override
    public int hashCode()
    {
        // The fields fed here must stay the same as those compared in equals, so that equal
        // instances hash alike.
        final HashCalc hash = new HashCalc(SoapExportInformation.class);
        hash.feed(this.serviceType);
        hash.feed(this.simpleServiceName);
        hash.feed(this.serviceInterface);
        hash.feed(this.endpointClass);
        return hash.hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(final Object other)
    {
        // This uses instanceof, so an instance of a subclass can compare equal to a base instance
        // with the same four fields.
        boolean ret = other instanceof SoapExportInformation;
        if (ret)
        {
            final SoapExportInformation expInf = (SoapExportInformation) other;
            ret &= this.serviceType == null ? expInf.serviceType == null : this.serviceType.equals(expInf.serviceType);
            ret &= this.simpleServiceName == null ? expInf.simpleServiceName == null : this.simpleServiceName.equals(expInf.simpleServiceName);
            // Classes are compared with equals, which for Class objects means the same class from
            // the same loader.
            ret &= this.serviceInterface == null ? expInf.serviceInterface == null : this.serviceInterface.equals(expInf.serviceInterface);
            ret &= this.endpointClass == null ? expInf.endpointClass == null : this.endpointClass.equals(expInf.endpointClass);
        }
        return ret;
    }
}
