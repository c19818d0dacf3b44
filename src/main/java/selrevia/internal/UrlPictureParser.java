/*
 * Pulls the picturePath query parameter out of a URL and decodes it as UTF-8, returning "" when
 * there is no query or no such parameter.
 */
package selrevia.internal;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

class UrlPictureParser {
    final SelreVia owner;

    UrlPictureParser(SelreVia owner) {
        this.owner = owner;
    }

    public static String extractPicturePath(URL url) {
        String picturePath = "";
        String query = url.getQuery();
        if (query == null) {
            return "";
        }

        String[] params = query.split("&");

        // contains is only a quick pre-check; matching is by exact parameter name, so xpicturePath
        // passes this test but is skipped in the loop. For "?a=1&picturePath=%2Fimg%2Fp.png" the
        // result is "/img/p.png", and only the first match counts.
        if (url.getQuery().contains("picturePath")) {
            for (String queryParameterString : params) {
                int separatorIndex = queryParameterString.indexOf("=");
                if (separatorIndex < 0) {
                    continue;
                }
                String queryParameterName = queryParameterString.substring(0, separatorIndex);
                if (!queryParameterName.equals("picturePath")) {
                    continue;
                }
                try {
                    picturePath = URLDecoder.decode(queryParameterString.substring(separatorIndex + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    picturePath = "";
                }

                return picturePath;
            }
        }
        return picturePath;
    }
}
