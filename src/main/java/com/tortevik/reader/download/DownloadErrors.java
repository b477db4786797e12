/*
 * Turns a numeric download or scraper error code, such as those the download tasks pass to
 * notifyFailed, into a localized message for display.
 */
package com.tortevik.reader.download;

import android.content.res.Resources;

import com.tortevik.reader.booklib.R;

public final class DownloadErrors {
    /**
     * 根据遇到的错误代号获得相应的错误信息
     *
     * @param resources 资源对象
     * @param exception 下载错误
     * @return 错误信息
     */
    public static String getErrorMessage(Resources resources, int exception) {
        String errorMessage;
        // Codes 101 to 105 are download errors and 111 to 114 scraper errors; 105 is the code the
        // tasks use for unexpected exceptions.
        switch (exception) {
            case 101: {
                errorMessage = resources.getString(R.string.error_download_io);
                break;
            }
            case 102: {
                errorMessage = resources.getString(R.string.error_download_client);
                break;
            }
            case 103: {
                errorMessage = resources.getString(R.string.error_download_connect_timeout);
                break;
            }
            case 104: {
                errorMessage = resources.getString(R.string.error_download_socket_timeout);
                break;
            }
            case 105: {
                errorMessage = resources.getString(R.string.error_download);
                break;
            }
            case 111: {
                errorMessage = resources.getString(R.string.error_scraper_xml);
                break;
            }
            case 112: {
                errorMessage = resources.getString(R.string.error_scraper_io);
                break;
            }
            case 113: {
                errorMessage = resources.getString(R.string.error_scraper_not_found);
                break;
            }
            case 114: {
                errorMessage = resources.getString(R.string.error_scraper_other);
                break;
            }
            // Any other code gets an empty detail, so only the generic prefix and the number are
            // shown.
            default: {
                errorMessage = "";
            }
        }
        // Example: code 103 yields the error string, then (103):, then the connect timeout text;
        // code 999 yields the error string followed by (999): and nothing more.
        return resources.getString(R.string.error) + "(" + exception + "):" + errorMessage;
    }
}
