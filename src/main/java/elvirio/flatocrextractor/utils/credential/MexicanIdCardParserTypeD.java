package elvirio.flatocrextractor.utils.credential;

import android.annotation.SuppressLint;
import android.util.Log;

import elvirio.flatocrextractor.utils.credential.regex.JavaRegexMatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Layout where the address ends at CLAVE, the CURP ends at AÑO, and estado, section and registry
 * are read as text following their labels.
 */
public class MexicanIdCardParserTypeD extends MexicanIdCardSolution {

    public MexicanIdCardParserTypeD() {
        regexMatcher = new JavaRegexMatcher();
    }

    @Override
    void setNombreElector(String pText) {

        // The name splitting rules are the same as in the A layout.
        final String fullname = regexMatcher.removeGender(regexMatcher.getStringBetweenPatterns("NOMBRE", "DOMICILIO", pText));

        if (fullname != null) {
            setFirstname(fullname);
            setLastname(fullname);
            setSurname(fullname);
        }
    }

    @Override
    void setDomicilio(String pText) {

        final String address = regexMatcher.getStringBetweenPatterns("DOMICILIO", "CLAVE", pText);
        insertToDataFrame("address", address);

        if (address != null) {
            setZipCode(address);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    void setDOB(String pText) {

        // setCURP must run earlier in extract; a stored null CURP still passes this check and
        // reaches the substring.
        if (!dataFrame.containsKey("curp")) {
            insertToDataFrame("fechaNacimiento", null);
            return;
        }

        /* Used for extracting DOB */
        Date lDate = null;
        Calendar lCal = Calendar.getInstance();
        String lDobString;

        // If accessing to CURP throws an error, skip DOB
        try {
            // The date comes from CURP characters 4 to 9 as yyMMdd, its year within the hundred
            // years before now, and is reformatted as dd/MM/yyyy.
            lDobString = dataFrame.get("curp").substring(4, 10);

            final String federativeBirthEntity = dataFrame.get("curp").substring(11,13);
            insertToDataFrame("federativeBirthEntity", federativeBirthEntity);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }

        // Try for formatting from yy MM dd TO dd/MM/yyyy
        try {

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

        // A CURP shorter than 11 characters throws here instead of being skipped.
        insertToDataFrame("sexo", dataFrame.get("curp").charAt(10)+"");
    }

    @Override
    void setClaveElector(String pText) {
        insertToDataFrame("Clave de elector", regexMatcher.getStringBetweenPatterns("ELECTOR", "CURP", pText));
    }

    @Override
    void setEstado(String pText) {

        final String lEst = regexMatcher.getStringAfterPattern("ESTADO", pText);

        if (lEst == null) return;

        // Only the first two characters after ESTADO are kept, and nothing is stored when fewer
        // remain.
        if (lEst.length() >= 2){
            insertToDataFrame("estado", lEst.substring(0,2));
        }
    }

    @Override
    void setMunicipio(String pText) {

        insertToDataFrame("municipio", regexMatcher.getStringBetweenPatterns("MUNICIPIO", "SECCI\u00D3N|SECCION", pText));
    }

    @Override
    void setLocalidad(String pText) {
        // The closing label also accepts MISION, for OCR output that loses the leading E.
        insertToDataFrame("localidad", regexMatcher.getStringBetweenPatterns("LOCALIDAD", "EMISI\u00D3N|EMISION|MISION|MISI\u00D3N", pText));
    }

    @Override
    void setSeccion(String pText) {

        // Takes the text between the section label and LOCALIDAD.
        insertToDataFrame("seccion", regexMatcher.getStringBetweenPatterns("SECCI\u00D3N|SECCION", "LOCALIDAD", pText));
    }

    @Override
    void setCURP(String pText) {
        // The closing label is AÑO with or without the tilde; cleanCURP gives 18 characters or
        // null, so the substring cannot fail.
        String curp = regexMatcher.cleanCURP(regexMatcher.getStringBetweenPatterns("CURP", "ANO|A\u00D1O" , pText));
        insertToDataFrame("curp", curp);

        if (curp != null) {
            final String federativeBirthEntity = curp.substring(11,13);
            insertToDataFrame("federativeBirthEntity", federativeBirthEntity);
        }
    }

    @Override
    void setRegistro(String pText) {
        // The registry is kept as the first seven characters after REGISTRO, and nothing is stored
        // if fewer remain.
        final String lReg = regexMatcher.getStringAfterPattern("REGISTRO", pText);

        if(lReg == null) return;

        if (lReg.length() >= 7) {
            insertToDataFrame("registro", lReg.substring(0,7));
        }
    }

    @Override
    void setEmision(String pText) {

        insertToDataFrame("emision", regexMatcher.getStringBetweenPatterns("EMISI\u00D3N|EMISION", "VIGENCIA|VGENCIA", pText));
    }

    @Override
    void setVigencia(String pText) {

        // Takes the text after VIGENCIA, the last label of this layout.
        insertToDataFrame("vigencia", regexMatcher.getStringAfterPattern("VIGENCIA|VGENCIA", pText));
        Log.i("vigencia", "vigencia");
    }
}
