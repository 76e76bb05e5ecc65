package com.maxmind.geoip2.model;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.maxmind.db.MaxMindDbConstructor;
import com.maxmind.db.MaxMindDbParameter;
import com.maxmind.db.Network;
import com.maxmind.geoip2.NetworkDeserializer;

@Deprecated
public class IpRiskResponse extends IpBaseResponse {

    /**
     * As a primitive, this always holds a number and is never null. An absent value cannot be told
     * apart from a real 0.0.
     */
    private final double ipRisk;

    /**
     * @param ipAddress The IP address that the data in the model is for.
     * @param isAnonymous This is true if the IP address belongs to any sort of anonymous network.
     * @param isAnonymousVpn This is true if IP address belongs to an anonymous VPN system.
     * @param isHostingProvider This is true if the IP address belongs to a hosting or VPN provider
     * @param isPublicProxy This is true if the IP address belongs to a public proxy
     * @param isResidentialProxy This is true if the IP address belongs to a residential proxy
     * @param isTorExitNode This is true if the IP address is a Tor exit node.
     * @param network the network associated with the record.
     * @param ipRisk ip risk.
     */
    public IpRiskResponse(
            @JacksonInject("ip_address") @JsonProperty("ip_address") String ipAddress,
            @JsonProperty("is_anonymous") boolean isAnonymous,
            @JsonProperty("is_anonymous_vpn") boolean isAnonymousVpn,
            @JsonProperty("is_hosting_provider") boolean isHostingProvider,
            @JsonProperty("is_public_proxy") boolean isPublicProxy,
            @JsonProperty("is_residential_proxy") boolean isResidentialProxy,
            @JsonProperty("is_tor_exit_node") boolean isTorExitNode,
            @JacksonInject("network")  @JsonProperty("network") @JsonDeserialize(
                    using = NetworkDeserializer.class) Network network,
            @JsonProperty("ip_risk") double ipRisk) {
        // Jackson fills the primitive flags and ipRisk directly. A key missing from the JSON
        // becomes false or 0.0 under Jackson's default settings, not null.
        super(ipAddress, isAnonymous, isAnonymousVpn, isHostingProvider, isPublicProxy, isResidentialProxy, isTorExitNode, network);
        this.ipRisk = ipRisk;

    }

    @MaxMindDbConstructor
    public IpRiskResponse(
        @MaxMindDbParameter(name = "ip_address") String ipAddress,
        @MaxMindDbParameter(name = "is_anonymous") Boolean isAnonymous,
        @MaxMindDbParameter(name = "is_anonymous_vpn") Boolean isAnonymousVpn,
        @MaxMindDbParameter(name = "is_hosting_provider") Boolean isHostingProvider,
        @MaxMindDbParameter(name = "is_public_proxy") Boolean isPublicProxy,
        @MaxMindDbParameter(name = "is_residential_proxy") Boolean isResidentialProxy,
        @MaxMindDbParameter(name = "is_tor_exit_node") Boolean isTorExitNode,
        @MaxMindDbParameter(name = "network") Network network,
        @MaxMindDbParameter(name = "ip_risk") double ipRisk
    ) {
        // A flag missing from the database record arrives as null and is read as false. This makes
        // absent flags and explicit false values look the same to callers.
        this(
                ipAddress,
                isAnonymous != null && isAnonymous,
                isAnonymousVpn != null && isAnonymousVpn,
                isHostingProvider != null && isHostingProvider,
                isPublicProxy != null && isPublicProxy,
                isResidentialProxy != null && isResidentialProxy,
                isTorExitNode != null && isTorExitNode,
                network,
                ipRisk
            );
    }

    public IpRiskResponse(
            IpRiskResponse base,
            String ipAddress,
            Network network
    ) {
        // This keeps all flags and ipRisk from base and replaces only ipAddress and network.
        // ipRisk is read from the field directly, not through the getter.
        this(
                ipAddress,
                base.isAnonymous() ,
                base.isAnonymousVpn(),
                base.isHostingProvider(),
                base.isPublicProxy(),
                base.isResidentialProxy(),
                base.isTorExitNode(),
                network,
                base.ipRisk
        );
    }

    /**
     * @return the IP risk value
     */
    @JsonProperty("ip_risk")
    public double getIpRisk() {
        return this.ipRisk;
    }
}
