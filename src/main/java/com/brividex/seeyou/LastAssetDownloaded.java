/*
 * Holds a cloud asset, its file detail and a path in static fields.
 */
package com.brividex.seeyou;

import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CJFileDetail;

public class LastAssetDownloaded {
    public static CJAsset asset;
    public static CJFileDetail detail;
    public static String path;
}
