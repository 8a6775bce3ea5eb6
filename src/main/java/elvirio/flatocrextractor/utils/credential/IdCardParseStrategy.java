package elvirio.flatocrextractor.utils.credential;

import java.util.Hashtable;

/**
 * Each implementation fills a key/value table from raw text read off an identity card.
 */
public interface IdCardParseStrategy {

    /**
     * This method should parse the given text and put all data into
     * fields of {@code Hashtable} Class
     * <p>
     * Every field must have a associate key which can be used to load all data from this object.
     */
    void extract(String pInputText);


    /**
     * Retrieves a {@code Hashtable} object with the extracted data in it.
     * <p>
     * The content of this {@code Hashtable} may be or not be accurate
     */
    Hashtable<String, String> getDataFrame();


    /**
     * Method for check if a {@code Hashtable} was populated with data.
     *
     * @return {@code true} if all fields ARE initialized, {@code false} if NOT
     */
    boolean isDataFrameComplete();
}
