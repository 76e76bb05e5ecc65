/*
 * Holds an anonymous-IP lookup result plus three optional extras: a confidence number, the date
 * the network was last seen, and a provider name. Jackson builds it from JSON, and the MaxMind DB
 * reader builds it from a database record. The DB constructor and the copy constructor both
 * delegate to the Jackson constructor. That way the shared anonymity flags reach the superclass
 * and the three extra fields are assigned in one place.
 */
package com.maxmind.geoip2.model;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.maxmind.db.MaxMindDbConstructor;
import com.maxmind.db.MaxMindDbParameter;
import com.maxmind.geoip2.NetworkDeserializer;

public class AnonymousPlusResponse extends AnonymousIpResponse {
    /**
     * A boxed Integer, so a missing confidence stays null instead of defaulting to zero.
     */
    private final Integer anonymizerConfidence;
    private final java.time.LocalDate networkLastSeen;
    private final String providerName;

    /**
     * Jackson entry point: ip_address and network can be injected rather than read from the
     * payload, and network is parsed by NetworkDeserializer. Every value, including null, is
     * stored as given.
     */
    public AnonymousPlusResponse(
        @JsonProperty("anonymizer_confidence") Integer anonymizerConfidence,
        @JacksonInject("ip_address") @JsonProperty("ip_address") String ipAddress,
        @JsonProperty("is_anonymous") Boolean isAnonymous,
        @JsonProperty("is_anonymous_vpn") Boolean isAnonymousVpn,
        @JsonProperty("is_hosting_provider") Boolean isHostingProvider,
        @JsonProperty("is_public_proxy") Boolean isPublicProxy,
        @JsonProperty("is_residential_proxy") Boolean isResidentialProxy,
        @JsonProperty("is_tor_exit_node") Boolean isTorExitNode,
        @JacksonInject("network") @JsonProperty("network") @JsonDeserialize(
            using = NetworkDeserializer.class) com.maxmind.db.Network network,
        @JsonProperty("network_last_seen") java.time.LocalDate networkLastSeen,
        @JsonProperty("provider_name") String providerName
    ) {
        // The flags are handed to the superclass as Boolean objects, unchanged.
        super(ipAddress, isAnonymous, isAnonymousVpn, isHostingProvider, isPublicProxy,
            isResidentialProxy, isTorExitNode, network);
        this.anonymizerConfidence = anonymizerConfidence;
        this.networkLastSeen = networkLastSeen;
        this.providerName = providerName;
    }

    /**
     * The DB reader matches each parameter to a record key by its annotated name. The date arrives
     * as text here, not as a LocalDate.
     */
    @MaxMindDbConstructor
    public AnonymousPlusResponse(
        @MaxMindDbParameter(name = "anonymizer_confidence") Integer anonymizerConfidence,
        @MaxMindDbParameter(name = "ip_address") String ipAddress,
        @MaxMindDbParameter(name = "is_anonymous") Boolean isAnonymous,
        @MaxMindDbParameter(name = "is_anonymous_vpn") Boolean isAnonymousVpn,
        @MaxMindDbParameter(name = "is_hosting_provider") Boolean isHostingProvider,
        @MaxMindDbParameter(name = "is_public_proxy") Boolean isPublicProxy,
        @MaxMindDbParameter(name = "is_residential_proxy") Boolean isResidentialProxy,
        @MaxMindDbParameter(name = "is_tor_exit_node") Boolean isTorExitNode,
        @MaxMindDbParameter(name = "network") com.maxmind.db.Network network,
        @MaxMindDbParameter(name = "network_last_seen") String networkLastSeenString,
        @MaxMindDbParameter(name = "provider_name") String providerName
    ) {
        // A null date string stays null and is never parsed. Any other string must be in ISO
        // yyyy-MM-dd form, or LocalDate.parse throws DateTimeParseException.
        this(anonymizerConfidence, ipAddress, isAnonymous, isAnonymousVpn, isHostingProvider,
                isPublicProxy, isResidentialProxy, isTorExitNode, network,
                networkLastSeenString != null ? java.time.LocalDate.parse(networkLastSeenString) : null,
                providerName
            );
    }

    /**
     * Copies every data field from base but uses the given address and network instead. base must
     * not be null, since its getters are called.
     */
    public AnonymousPlusResponse(
        AnonymousPlusResponse base,
        String ipAddress,
        com.maxmind.db.Network network
    ) {
        this(
            base.getAnonymizerConfidence(),
            ipAddress,
            base.isAnonymous(),
            base.isAnonymousVpn(),
            base.isHostingProvider(),
            base.isPublicProxy(),
            base.isResidentialProxy(),
            base.isTorExitNode(),
            network,
            base.getNetworkLastSeen(),
            base.getProviderName()
        );
    }

    @JsonProperty
    public Integer getAnonymizerConfidence() {
        return this.anonymizerConfidence;
    }

    /**
     * Returns the parsed date, or null when the source had none.
     */
    @JsonProperty
    public java.time.LocalDate getNetworkLastSeen() {
        return this.networkLastSeen;
    }

    @JsonProperty
    public String getProviderName() {
        return this.providerName;
    }
}
