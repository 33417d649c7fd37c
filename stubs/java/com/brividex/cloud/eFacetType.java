// Stand-in for the cloud client library, which is not served: facet types.
package com.brividex.cloud;

public enum eFacetType { efTerm, efRange }
