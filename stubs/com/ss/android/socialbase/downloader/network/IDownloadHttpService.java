/*
 * Stand-in for the downloader library: the network layer that the host
 * hands to Downloader.init; the downloader fetches only through it.
 */
package com.ss.android.socialbase.downloader.network;

import com.ss.android.socialbase.downloader.model.HttpHeader;
import java.util.List;

public interface IDownloadHttpService {
    IDownloadHttpConnection downloadWithConnection(int maxBytes, String url, List<HttpHeader> extraHeaders);
}
