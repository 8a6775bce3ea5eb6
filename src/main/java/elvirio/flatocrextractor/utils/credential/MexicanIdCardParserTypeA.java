package elvirio.flatocrextractor.utils.credential;

import android.annotation.SuppressLint;

import elvirio.flatocrextractor.utils.credential.regex.JavaRegexMatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Layout whose labels run NOMBRE, DOMICILIO, FOLIO, ELECTOR, CURP, ESTADO, MUNICIPIO, LOCALIDAD,
 * SECCION, EMISION, VIGENCIA.
 */
public class MexicanIdCardParserTypeA extends MexicanIdCardSolution {

    public MexicanIdCardParserTypeA() {
        regexMatcher = new JavaRegexMatcher();
    }

    @Override
    void setNombreElector(String pText) {

        // The full name is split on spaces: the first word becomes lastname, the second surname
        // and the rest firstname; a name of one word has no surname.
        final String fullname = regexMatcher.removeGender(regexMatcher.getStringBetweenPatterns("NOMBRE", "DOMICILIO", pText));

        if (fullname != null) {
            setFirstname(fullname);
            setLastname(fullname);
            setSurname(fullname);
        }
    }

    @Override
    void setDomicilio(String pText) {

        final String address = regexMatcher.getStringBetweenPatterns("DOMICILIO", "FOLIO", pText);
        insertToDataFrame("address", address);

        if (address != null) {
            setZipCode(address);
        }

    }

    @SuppressLint("SimpleDateFormat")
    @Override
    void setDOB(String pText) {

        // This depends on setCURP having run first in extract; containsKey is still true when the
        // stored CURP is null.
        if (!dataFrame.containsKey("curp")) {
            insertToDataFrame("fechaNacimiento", null);
            return;
        }

        /* Used for extracting DOB */
        Date lDate = null;
        Calendar lCal = Calendar.getInstance();
        String lDobString = null;

        /* Fill federative birth entity */

        // If accessing to CURP throws an error, skip DOB
        try {
            // Characters 4 to 9 of the CURP hold the date as yyMMdd; a two-digit year is placed
            // within the hundred years before now.
            lDobString = dataFrame.get("curp").substring(4, 10);

            final String federativeBirthEntity = dataFrame.get("curp").substring(11,13);
            insertToDataFrame("federativeBirthEntity", federativeBirthEntity);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }

        // Try for formatting from yy MM dd TO dd/MM/yyyy
        try {

            // The parse is lenient, so an out-of-range month or day rolls over instead of failing.
            SimpleDateFormat lFormat = new SimpleDateFormat("yyMMdd");
            lCal.add(Calendar.YEAR, -100);
            lFormat.set2DigitYearStart(lCal.getTime());
            lDate = lFormat.parse(lDobString);
        } catch (ParseException e) {

            e.printStackTrace();
            return;
        }

        lCal.setTime(lDate);

        insertToDataFrame("fechaNacimiento", new SimpleDateFormat("dd/MM/yyyy").format(lCal.getTime()));

    }

    @Override
    void setSexo(String pText) {

        // If there's no CURP we cannot get SEXO
        if (!dataFrame.containsKey("curp")) {
            insertToDataFrame("sexo", null);
            return;
        }

        // Position 10 of the CURP is stored as sex; a CURP shorter than 11 characters throws here.
        insertToDataFrame("sexo", dataFrame.get("curp").charAt(10) + "");
    }

    @Override
    void setClaveElector(String pText) {
        insertToDataFrame("Clave de elector", regexMatcher.getStringBetweenPatterns("ELECTOR", "CURP", pText));
    }

    @Override
    void setEstado(String pText) {

        insertToDataFrame("estado", regexMatcher.getStringBetweenPatterns("ESTADO", "MUNICIPIO", pText));
    }

    @Override
    void setMunicipio(String pText) {
        final String lMun = regexMatcher.getStringAfterPattern("MUNICIPIO", pText);

        if (lMun == null) return;

        // The first four characters after MUNICIPIO stand until the text up to LOCALIDAD replaces
        // them.
        if (lMun.length() >= 4) {
            insertToDataFrame("municipio", lMun.substring(0, 4));
        }

        insertToDataFrame("municipio", regexMatcher.getStringBetweenPatterns("MUNICIPIO", "LOCALIDAD", pText));
    }

    @Override
    void setLocalidad(String pText) {
        // The closing label accepts the accented and unaccented spelling, because OCR may drop the
        // accent.
        insertToDataFrame("localidad", regexMatcher.getStringBetweenPatterns("LOCALIDAD", "SECCI\u00D3N|SECCION", pText));
    }

    @Override
    void setSeccion(String pText) {

        insertToDataFrame("seccion", regexMatcher.getStringBetweenPatterns("SECCI\u00D3N|SECCION", "EMISI\u00D3N|EMISION", pText));
    }

    @Override
    void setCURP(String pText) {
        String curp = regexMatcher.cleanCURP(regexMatcher.getStringBetweenPatterns("CURP", "ESTADO", pText));
        insertToDataFrame("curp", curp);

        if (curp != null) {
            // cleanCURP gives 18 characters or null, so the substring cannot fail.
            final String federativeBirthEntity = curp.substring(11,13);
            insertToDataFrame("federativeBirthEntity", federativeBirthEntity);
        }
    }

    @Override
    void setRegistro(String pText) {
        insertToDataFrame("registro", regexMatcher.getStringBetweenPatterns("DE REGISTRO", "CLAVE", pText));
    }

    @Override
    void setEmision(String pText) {
        insertToDataFrame("emision", regexMatcher.getStringBetweenPatterns("EMISI\u00D3N|EMISION", "VIGENCIA", pText));
    }

    @Override
    void setVigencia(String pText) {

        // Takes everything after HASTA as the validity.
        insertToDataFrame("vigencia", regexMatcher.getStringAfterPattern("HASTA", pText));
    }
}
