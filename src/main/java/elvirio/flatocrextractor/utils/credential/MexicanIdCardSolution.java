/*
 * Base for Mexican ID card text parsers. Subclasses supply one setter per field that cuts text
 * between labels with the regex matcher. extract runs these setters in a fixed order on the same
 * OCR text, writing into one Hashtable that getDataFrame returns directly. Helper methods split a
 * full name or an address into parts. Entries are never removed, so reusing an instance on a
 * second text keeps fields that the second text lacked.
 */
package elvirio.flatocrextractor.utils.credential;

import elvirio.flatocrextractor.utils.credential.regex.RegexMatchable;

import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class MexicanIdCardSolution implements IdCardParseStrategy {

    /**
     * Hashtable rejects null keys and values, so a field that was not found is simply absent
     * rather than stored as null.
     */
    protected Hashtable<String, String> dataFrame;
    protected RegexMatchable regexMatcher;

    public MexicanIdCardSolution() {
        dataFrame = new Hashtable<>();
    }

    protected void insertToDataFrame(String pKey, String pValue) {

        try {

            if (dataFrame != null) {
                // Hashtable.put throws NullPointerException on a null value before changing
                // anything, and the catch swallows it, so inserting null leaves any earlier entry
                // under that key in place.
                dataFrame.put(pKey, pValue);
            }
        } catch (NullPointerException ignored) {

        }
    }

    @Override
    public Hashtable<String, String> getDataFrame() {
        return dataFrame;
    }

    @Override
    public boolean isDataFrameComplete() {

        final Set<String> lKeys = dataFrame.keySet();

        if (lKeys.isEmpty()) return false;

        // Fewer than seven keys counts as incomplete, whatever the key names; with seven or more,
        // each value must be non-null.
        if (lKeys.size() < 7) return false;

        for (String key : lKeys) {

            if (dataFrame.get(key) == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void extract(String pInputText) throws IllegalStateException {

        if (dataFrame == null) {
            // Any subclass setter may write to the table, so a null table is rejected up front.
            throw new IllegalStateException("Data Frame must be initialized before extracting");
        }

        // Order matters: setCURP must come before setDOB and setSexo, which read the stored CURP.
        setNombreElector(pInputText);
        setCURP(pInputText);
        setDomicilio(pInputText);
        setClaveElector(pInputText);
        setEstado(pInputText);
        setMunicipio(pInputText);
        setLocalidad(pInputText);
        setSeccion(pInputText);
        setRegistro(pInputText);
        setEmision(pInputText);
        setVigencia(pInputText);
        setDOB(pInputText);
        setSexo(pInputText);
    }

    abstract void setNombreElector(String pText);

    abstract void setDomicilio(String pText);

    abstract void setDOB(String pText);

    abstract void setSexo(String pText);

    abstract void setClaveElector(String pText);

    abstract void setEstado(String pText);

    abstract void setMunicipio(String pText);

    abstract void setLocalidad(String pText);

    abstract void setSeccion(String pText);

    abstract void setCURP(String pText);

    abstract void setRegistro(String pText);

    abstract void setEmision(String pText);

    abstract void setVigencia(String pText);

    /**
     * Will assume the zip code is surrounded by blank spaces
     */
    void setZipCode(String pText) {

        // Only the first five-digit run is kept, without the whitespace around it.
        final Pattern p = Pattern.compile("\\s(\\d{5})\\s");
        // The digits need whitespace on both sides: "COL 12345 CITY" gives 12345, but a code at
        // the very start or end of the text, or one followed by a comma, is not found.
        final Matcher m = p.matcher(pText);

        while (m.find()) {
            insertToDataFrame("zipCode", m.group(1));
            // The break keeps only the first match.
            break;
        }
    }

    void setCalle(String pText) {

        final Pattern p = Pattern.compile("[a-zA-ZÀ-ÖØ-öø-ÿ1-9]+\\.?(( |\\-)[a-zA-ZÀ-ÖØ-öø-ÿ1-9]+\\.?)*");
        pText = "CAVENIDA 9 22 3 COL EJEMPLO 00000 DEMO, XX";
        final Matcher m = p.matcher(pText.split(" ")[0]);

        while (m.find()) {
            insertToDataFrame("street", m.group());
            break;
        }
    }

    void setNumInt(String pText) {
        // Takes the second space-separated word; text with fewer words throws
        // ArrayIndexOutOfBoundsException. The same applies to the helpers below, which take word
        // index 1 or 2.
        insertToDataFrame("numInt", pText.split(" ")[1]);
    }

    void setNumExt(String pText) {
        insertToDataFrame("nunExt", pText.split(" ")[1]);
    }

    void setColonia(String pText) {
        insertToDataFrame("colony", pText.split(" ")[1]);
    }

    void setDelMun(String pText) {
        insertToDataFrame("delegation", pText.split(" ")[2]);
    }

    void setCiudad(String pText) {
        insertToDataFrame("city", pText.split(" ")[2]);
    }

    void setLastname(String pText) {

        // The first word becomes the last name; repeated spaces produce empty words that shift
        // every index.
        insertToDataFrame("lastname", (pText.split(" "))[0]);
    }

    void setSurname(String pText) {

        // A one-word name stores no surname.
        final String[] splitArray = pText.split(" ");
        insertToDataFrame("surname", splitArray.length > 1 ? splitArray[1] : null);
    }

    void setFirstname(String pText) {

        final String[] splitArray = pText.split(" ");
        String names = "";

        // Words from the third on are joined, each followed by a space. For example, "PEREZ LOPEZ
        // JUAN CARLOS" gives "JUAN CARLOS " with a trailing space, and a name of two words or
        // fewer stores "".
        for (int i = 2; i < splitArray.length; i++) {
            names += splitArray[i] + " ";
        }

        insertToDataFrame("firstname", names);
    }

}
