package HttpServer;

public class URLDecoder {

    public static String decode(String url) {

        int index = 0;
        int lastIndex = 0;
        StringBuffer retUrl = new StringBuffer(url.length());

        url = url.replace('+', ' ');

        index = url.indexOf("%");

        while (index >= 0) {

            // append all stuff up to this point
            retUrl.append(url.substring(lastIndex, index));

            // go past the % sign
            lastIndex = index + 1;

            // decode the next two hex chars
            retUrl.append((char) Integer.parseInt(url.substring(lastIndex, lastIndex + 2), 16));

            lastIndex += 2;

            index = url.indexOf("%", lastIndex);

        }

        retUrl.append(url.substring(lastIndex));

        return retUrl.toString();

    }

}
