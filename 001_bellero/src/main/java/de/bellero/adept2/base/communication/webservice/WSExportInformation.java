/*
 * Describes one web service export: the service type and simple name, its interface, the Provider
 * class that implements it, and whether requests and responses are validated. The constructor
 * passes the four references to ArgChecks.notNull. equals and hashCode use only those four, so two
 * instances that differ only in their validation flags count as the same export. A hash set would
 * therefore keep just one of them.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import javax.xml.ws.Provider;

class WSExportInformation {

    public final String                                              serviceType;
    public final String                                              simpleServiceName;
    public final Class<? extends ADEPT2Service>                      serviceInterface;
    public final Class<? extends Provider<? extends ADEPT2Service>>  providerClass;
    public final boolean                                             validateRequests;
    public final boolean                                             validateResponses;

    public WSExportInformation(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface,
            Class<? extends Provider<? extends ADEPT2Service>> providerClass, boolean validateRequests, boolean validateResponses) {

        ArgChecks.notNull(serviceType, "serviceType");
        ArgChecks.notNull(simpleServiceName, "simpleServiceName");
        ArgChecks.notNull(serviceInterface, "serviceInterface");
        ArgChecks.notNull(providerClass, "providerClass");

        this.serviceType = serviceType;
        this.simpleServiceName = simpleServiceName;
        this.serviceInterface = serviceInterface;
        this.providerClass = providerClass;

        this.validateRequests = validateRequests;
        this.validateResponses = validateResponses;
    }

    @Override
    public int hashCode() {
        // Exactly the fields that equals compares are fed in, so objects that are equal get their
        // hashes from the same inputs.
        HashCalc hash = new HashCalc(WSExportInformation.class);
        hash.feed(this.serviceType);
        hash.feed(this.simpleServiceName);
        hash.feed(this.serviceInterface);
        hash.feed(this.providerClass);

        return hash.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false without reaching the field
        // checks.
        boolean ret = other instanceof WSExportInformation;

        if(ret) {
            WSExportInformation expInf = (WSExportInformation)other;

            // The &= chain leaves ret false as soon as any one of the fields differs.
            ret &= this.serviceType == null ? expInf.serviceType == null : this.serviceType.equals(expInf.serviceType);
            ret &= this.simpleServiceName == null ? expInf.simpleServiceName == null : this.simpleServiceName.equals(expInf.simpleServiceName);
            ret &= this.serviceInterface == null ? expInf.serviceInterface == null : this.serviceInterface.equals(expInf.serviceInterface);
            ret &= this.providerClass == null ? expInf.providerClass == null : this.providerClass.equals(expInf.providerClass);
        }

        return ret;
    }

}
