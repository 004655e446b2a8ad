/*
 * Downloads a text resource with HTTP GET and returns its body line by line. setUrl must be called
 * before fetch, and clear resets both the URL and the last result.
 */
package com.alledex.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebFetcher {

    private String url;
    private String text;

    public String fetch() {

        text = "";

        try {
            URL myUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
            // Waits up to 5 seconds to connect and 2 seconds between reads. A timeout is an
            // IOException and yields an empty result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(2000);

            //set the request method to GET
            connection.setRequestMethod("GET");
            //call the connect method to establish connection
            connection.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Lines of zero or one character are dropped, and each kept line ends with "\n",
                // so "a\n\nbc" yields "bc\n".
                if (inputLine.length() > 1) {
                    text += inputLine + "\n";
                }
            }
        } catch (IOException e) {
            text = "";
        }

        return text;
    }

    public void setUrl(String value) {
        url = value;
    }

    public void clear() {
        url = "";
        text = "";
    }

}
