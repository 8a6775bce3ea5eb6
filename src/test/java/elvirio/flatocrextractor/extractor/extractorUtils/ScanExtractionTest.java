/*
 * Builds fake recognizer results from plain strings, runs them through document type detection and
 * the matching front or rear extractor, and checks each extracted field by its Field name. detect
 * and reports create a fresh detector or extractor per call and read the results right after
 * process, so the test relies on both reporting synchronously. The cases cover which block text
 * selects each document type, how address lines are chosen for each voucher type, and the older
 * and newer credential layouts. They also cover a credential whose data is complete only on stop,
 * and the rear's numeric code.
 */
package elvirio.flatocrextractor.extractor.extractorUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import elvirio.flatocrextractor.enums.DocumentSide;
import elvirio.flatocrextractor.enums.DocumentType;
import elvirio.flatocrextractor.enums.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Frames go through DocumentTypeDetector and the extractor that ExtractorFactory gives, as
 * OcrScannerViewModel joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExtractionTest {

    /**
     * Name lines follow NOMBRE one per line (last name, surname, given names), and two address
     * lines follow DOMICILIO; the trailing newline lets more text be appended as further lines of
     * the same block.
     */
    private static final String CREDENTIAL_A_PERSON = "NOMBRE\nPEREZ\nLOPEZ\nJUAN CARLOS\nDOMICILIO\n"
            + "C SOL 12 COL CENTRO 77500\nCANCUN Q ROO\n";
    private static final String CREDENTIAL_KEYS = "CLAVE DE ELECTOR PRLPJN80010123H100\nCURP PELJ800101HQRRPN09\n";

    /** Blocks of lines of space-separated words. */
    public static FirebaseVisionText frame(String... blocks) {
        List<FirebaseVisionText.TextBlock> textBlocks = new ArrayList<>();
        for (String block : blocks) {
            List<FirebaseVisionText.Line> lines = new ArrayList<>();
            // split drops trailing empty strings, so a block ending in a newline gets no empty
            // last line.
            for (String line : block.split("\n")) {
                List<FirebaseVisionText.Element> elements = new ArrayList<>();
                for (String word : line.split(" ")) {
                    // Every element gets an empty Rect, so these frames carry the words in order
                    // but no position.
                    elements.add(new FirebaseVisionText.Element(word, new Rect()));
                }
                lines.add(new FirebaseVisionText.Line(elements));
            }
            textBlocks.add(new FirebaseVisionText.TextBlock(lines));
        }
        return new FirebaseVisionText(textBlocks);
    }

    /**
     * A fresh detector per call keeps earlier frames from affecting the result; only the first
     * reported type counts, and null means none was reported.
     */
    private static DocumentType detect(FirebaseVisionText frame) {
        DocumentTypeDetector detector = new DocumentTypeDetector();
        List<DocumentType> detected = new ArrayList<>();
        detector.registerDocumentTypeDetectorListener(detected::add);
        detector.process(frame);
        return detected.isEmpty() ? null : detected.get(0);
    }

    /** Feeds the frame to the side's extractor until it reports, at most five times, then stops it if asked. */
    private static List<Map<String, String>> reports(DocumentType type, DocumentSide side, FirebaseVisionText frame, boolean stop) {
        Extractor<FirebaseVisionText, Map<String, String>> extractor = new ExtractorFactory().create(type, side);
        List<Map<String, String>> reports = new ArrayList<>();
        extractor.registerExtractionListener(reports::add);
        // Stops at the first report: an extractor that reports on its third frame is fed three
        // times and no more, and five calls without a report leave the list empty.
        for (int i = 0; i < 5 && reports.isEmpty(); i++) {
            extractor.process(frame);
        }
        if (stop) {
            // stopExtraction can add a final report, which is why the one-word-name test reads the
            // last entry.
            extractor.stopExtraction();
        }
        return reports;
    }

    /** Feeds the frame to the side's extractor until it reports its data. */
    private static Map<String, String> extract(DocumentType type, DocumentSide side, FirebaseVisionText frame) {
        List<Map<String, String>> reports = reports(type, side, frame, false);
        // Fails with this message when five frames gave no report.
        assertFalse("no extraction reported", reports.isEmpty());
        return reports.get(0);
    }

    private static Map<String, String> scan(DocumentType expectedType, String... blocks) {
        FirebaseVisionText frame = frame(blocks);
        // Detection is asserted on the same frame first, and extraction always uses the front
        // side.
        assertEquals(expectedType, detect(frame));
        return extract(expectedType, DocumentSide.FRONT, frame);
    }

    @Test
    public void detectsEachDocumentTypeAndNothingElse() {
        assertEquals(DocumentType.CFE, detect(frame("CFE SUMINISTRADOR DE SERVICIOS BASICOS")));
        assertEquals(DocumentType.DHC, detect(frame("DESARROLLOS HIDRAULICOS DE CANCUN")));
        assertEquals(DocumentType.TELMEX, detect(frame("TELEFONOS DE MEXICO")));
        assertEquals(DocumentType.GAS, detect(frame("NATGASMEX")));
        assertEquals(DocumentType.WATERPROOF, detect(frame("DERECHOS POR EL\nSUMINISTRO DE AGUA")));
        assertEquals(DocumentType.CREDENTIAL, detect(frame("INSTITUTO NACIONAL ELECTORAL")));
        // Groups are tried in order: a block naming CFE is a CFE voucher whatever else it says.
        assertEquals(DocumentType.CFE, detect(frame("CFE PAGO EN TIENDAS TELMEX")));
        // Unrelated text yields no reported type, so detect returns null.
        assertNull(detect(frame("RECETA DE COCINA\nPASTEL DE CHOCOLATE")));
    }

    @Test
    public void cfeVoucherAddressForBothVariants() {
        Map<String, String> serviceNumberVariant = scan(DocumentType.CFE,
                "CFE SUMINISTRADOR DE SERVICIOS BASICOS",
                "JUAN PEREZ LOPEZ\nAV JUAREZ 120\nCOL CENTRO C.P. 77500\nCANCUN Q ROO",
                "NO. DE SERVICIO 123456789012");
        // All four lines of the customer block are kept, each followed by one space, so the value
        // ends in a space; the heading and service-number blocks are left out.
        assertEquals("JUAN PEREZ LOPEZ AV JUAREZ 120 COL CENTRO C.P. 77500 CANCUN Q ROO ",
                serviceNumberVariant.get(Field.ADDRESS.name()));

        Map<String, String> nameAndAddressVariant = scan(DocumentType.CFE,
                "CFE SUMINISTRADOR DE SERVICIOS BASICOS",
                "Nombre y Domicilio",
                "JUAN PEREZ LOPEZ\nAV JUAREZ 120\nCOL CENTRO\nCANCUN Q ROO\nC.P. 77500");
        // Here the postal code is the last line and is still taken, while the label block is left
        // out.
        assertEquals("JUAN PEREZ LOPEZ AV JUAREZ 120 COL CENTRO CANCUN Q ROO C.P. 77500 ",
                nameAndAddressVariant.get(Field.ADDRESS.name()));

        // A short block holding an address pattern is passed over, not the end of the search.
        Map<String, String> afterShortBlock = scan(DocumentType.CFE,
                "CFE SUMINISTRADOR DE SERVICIOS BASICOS",
                "ESQ AV TULUM",
                "JUAN PEREZ LOPEZ\nAV JUAREZ 120\nCOL CENTRO C.P. 77500\nCANCUN Q ROO",
                "NO. DE SERVICIO 123456789012");
        // The result equals the first variant's, so the short block before the customer block
        // changed nothing.
        assertEquals("JUAN PEREZ LOPEZ AV JUAREZ 120 COL CENTRO C.P. 77500 CANCUN Q ROO ",
                afterShortBlock.get(Field.ADDRESS.name()));
    }

    @Test
    public void telmexAddressSkipsTheCompanyAddress() {
        Map<String, String> data = scan(DocumentType.TELMEX,
                "TELEFONOS DE MEXICO S.A.B. de C.V.\nParque Via 198. Col. Cuauhtémoc\nC.P. 06500 Ciudad De México\nRFC: TME840315-KT6",
                "JUAN PEREZ LOPEZ\nCALLE SOL 12\nCOL CENTRO C.P. 77500\nCANCUN Q ROO");
        // The first block has a postal code too but is skipped; in the customer block the address
        // ends at the postal code line, so CANCUN Q ROO is dropped, unlike with the first voucher
        // type.
        assertEquals("JUAN PEREZ LOPEZ CALLE SOL 12 COL CENTRO C.P. 77500 ", data.get(Field.ADDRESS.name()));

        Map<String, String> afterShortBlock = scan(DocumentType.TELMEX,
                "TELEFONOS DE MEXICO", "PAGUE EN CALLE 5",
                "JUAN PEREZ LOPEZ\nCALLE SOL 12\nCOL CENTRO C.P. 77500\nCANCUN Q ROO");
        // A short block containing CALLE before the customer block leaves the result unchanged.
        assertEquals("JUAN PEREZ LOPEZ CALLE SOL 12 COL CENTRO C.P. 77500 ", afterShortBlock.get(Field.ADDRESS.name()));
    }

    @Test
    public void gasAddressReadsTopToBottom() {
        Map<String, String> data = scan(DocumentType.GAS,
                "MEXICANA DE GAS",
                "JUAN PEREZ LOPEZ\nPRIV LAS PALMAS 8\nC.P. 77500 CANCUN");
        // Every line of the block after the heading is kept in order, each with a trailing space.
        assertEquals("JUAN PEREZ LOPEZ PRIV LAS PALMAS 8 C.P. 77500 CANCUN ", data.get(Field.ADDRESS.name()));

        Map<String, String> afterShortBlock = scan(DocumentType.GAS,
                "MEXICANA DE GAS", "CUENTA # 12345",
                "JUAN PEREZ LOPEZ\nPRIV LAS PALMAS 8\nC.P. 77500 CANCUN");
        assertEquals("JUAN PEREZ LOPEZ PRIV LAS PALMAS 8 C.P. 77500 CANCUN ", afterShortBlock.get(Field.ADDRESS.name()));
    }

    @Test
    public void waterVoucherAddressRunsFromBelowTheHeadingToThePostalCode() {
        Map<String, String> data = scan(DocumentType.WATERPROOF,
                "DERECHOS POR EL SUMINISTRO DE AGUA\nAV TULUM 45\nCOL CENTRO\nC.P. 77500 CANCUN\nPERIODO MAYO");
        // The heading line is left out, lines are taken down to and including the one with the
        // postal code, and PERIODO MAYO after it is dropped.
        assertEquals("AV TULUM 45 COL CENTRO C.P. 77500 CANCUN ", data.get(Field.ADDRESS.name()));

        Map<String, String> afterShortBlock = scan(DocumentType.WATERPROOF, "DERECHOS POR EL SUMINISTRO DE AGUA",
                "DERECHOS POR EL SUMINISTRO DE AGUA\nAV TULUM 45\nCOL CENTRO\nC.P. 77500 CANCUN\nPERIODO MAYO");
        // Here the first block holds only the heading and the same text follows in the next block,
        // and the result is unchanged.
        assertEquals("AV TULUM 45 COL CENTRO C.P. 77500 CANCUN ", afterShortBlock.get(Field.ADDRESS.name()));

        // A postal code on the heading line leaves no line for the address: nothing is reported.
        assertTrue(reports(DocumentType.WATERPROOF, DocumentSide.FRONT,
                frame("DERECHOS POR EL SUMINISTRO DE AGUA C.P. 77500\nAV TULUM 45\nCOL CENTRO\nPERIODO MAYO"), false).isEmpty());
    }

    @Test
    public void credentialIssuedBefore2013UsesTheOlderLayout() {
        // Older layout: a FOLIO line; ESTADO with MUNICIPIO and LOCALIDAD with SECCION on separate
        // lines; birth date and sex in their own block; and EMISION with VIGENCIA HASTA in a last
        // block.
        Map<String, String> data = scan(DocumentType.CREDENTIAL,
                "INSTITUTO FEDERAL ELECTORAL\nCREDENCIAL PARA VOTAR",
                CREDENTIAL_A_PERSON + "FOLIO 0001234567\nAÑO DE REGISTRO 1998 03\n" + CREDENTIAL_KEYS
                        + "ESTADO 23 MUNICIPIO 005\nLOCALIDAD 0001 SECCION 0456",
                "FECHA DE NACIMIENTO 01/01/1980\nSEXO H",
                "EMISION 2010 VIGENCIA HASTA 2020");
        // Unlike the voucher addresses, the credential address has no trailing space, while NAME
        // keeps one.
        assertEquals("C SOL 12 COL CENTRO 77500 CANCUN Q ROO", data.get(Field.ADDRESS.name()));
        assertEquals("PEREZ", data.get(Field.LASTNAME.name()));
        assertEquals("LOPEZ", data.get(Field.SURNAME.name()));
        assertEquals("JUAN CARLOS ", data.get(Field.NAME.name()));
        assertEquals("PELJ800101HQRRPN09", data.get(Field.CURP.name()));
        assertEquals("01/01/1980", data.get(Field.BIRTH_DATE.name()));
        assertEquals("H", data.get(Field.SEX.name()));
        assertEquals("QR", data.get(Field.FEDERATIVE_BIRTH_ENTITY.name()));
        assertEquals("23", data.get(Field.STATE.name()));
        assertEquals("005", data.get(Field.MUNICIPALITY.name()));
        assertEquals("0456", data.get(Field.SECTION.name()));
        assertEquals("1998 03", data.get(Field.REGISTRY_YEAR.name()));
        assertEquals("2010", data.get(Field.EMISION.name()));
        // Validity is trimmed before comparing, so spaces around it are not tested.
        assertEquals("2020", data.get(Field.VALIDITY.name()).trim());
    }

    @Test
    public void credentialIssuedFrom2013UsesTheNewerLayout() {
        // Newer layout: SECCION shares the ESTADO line, and LOCALIDAD, EMISION and VIGENCIA share
        // the last line.
        Map<String, String> data = scan(DocumentType.CREDENTIAL,
                "INSTITUTO NACIONAL ELECTORAL\nCREDENCIAL PARA VOTAR",
                // The sex letter read at the end of the name is dropped from it.
                CREDENTIAL_A_PERSON.replace("JUAN CARLOS\n", "JUAN CARLOS H\n")
                        + CREDENTIAL_KEYS.replace("PELJ800101HQRRPN09", "PELJ800101HQRRPNO9")
                        + "AÑO DE REGISTRO 2005 01\nESTADO 23 MUNICIPIO 005 SECCION 0456\n"
                        + "LOCALIDAD 0001 EMISION 2015 VIGENCIA 2025");
        assertEquals("C SOL 12 COL CENTRO 77500 CANCUN Q ROO", data.get(Field.ADDRESS.name()));
        assertEquals("JUAN CARLOS ", data.get(Field.NAME.name()));
        assertEquals("PRLPJN80010123H100", data.get(Field.ELECTOR_KEY.name()));
        // An O read in the CURP's last two characters is a zero.
        assertEquals("PELJ800101HQRRPN09", data.get(Field.CURP.name()));
        assertEquals("23", data.get(Field.STATE.name()));
        assertEquals("005", data.get(Field.MUNICIPALITY.name()));
        assertEquals("0456", data.get(Field.SECTION.name()));
        // LOCATION is checked only in this layout, taken from the LOCALIDAD line that also holds
        // EMISION.
        assertEquals("0001", data.get(Field.LOCATION.name()));
        assertEquals("2005 01", data.get(Field.REGISTRY_YEAR.name()));
        assertEquals("2015", data.get(Field.EMISION.name()));
        assertEquals("2025", data.get(Field.VALIDITY.name()).trim());
    }

    @Test
    public void credentialWithAOneWordNameKeepsItsOtherFields() {
        // No surname: the data is complete only when the scan is stopped.
        List<Map<String, String>> reports = reports(DocumentType.CREDENTIAL, DocumentSide.FRONT, frame(
                "INSTITUTO NACIONAL ELECTORAL\nCREDENCIAL PARA VOTAR",
                "NOMBRE\nPEREZ\nDOMICILIO\nC SOL 12 COL CENTRO 77500\nCANCUN Q ROO\n" + CREDENTIAL_KEYS
                        + "AÑO DE REGISTRO 2005 01\nESTADO 23 MUNICIPIO 005 SECCION 0456\n"
                        + "LOCALIDAD 0001 EMISION 2015 VIGENCIA 2025"), true);
        // The last report is read, the one present after stopExtraction; a one-word name fills
        // LASTNAME and leaves SURNAME unset.
        Map<String, String> data = reports.get(reports.size() - 1);
        assertEquals("PEREZ", data.get(Field.LASTNAME.name()));
        assertNull(data.get(Field.SURNAME.name()));
        assertEquals("C SOL 12 COL CENTRO 77500 CANCUN Q ROO", data.get(Field.ADDRESS.name()));
        assertEquals("PELJ800101HQRRPN09", data.get(Field.CURP.name()));
    }

    @Test
    public void credentialRearTakesOnlyAThirteenDigitWord() {
        // Both words on the second line are all digits, but only the 13-digit one is taken, and
        // the 14-digit word is passed over.
        Map<String, String> data = extract(DocumentType.CREDENTIAL, DocumentSide.REAR,
                frame("IDMEX1234567890<<0123\n12345678901234 1234567890123"));
        assertEquals("1234567890123", data.get(Field.OCR.name()));
    }
}
