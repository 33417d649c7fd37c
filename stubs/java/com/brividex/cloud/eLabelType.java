// Stand-in for the cloud client library, which is not served: label types.
package com.brividex.cloud;

public enum eLabelType { eltLabel, eltChannel, eltFeaturedChannel }
