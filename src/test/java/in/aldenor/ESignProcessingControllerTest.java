/*
 * Drives the signing flow through the Spring context. Each controller endpoint gets a job from
 * getTxnRefApi, whose hash is signed locally by signHash with the test keystore. The first
 * signature of the returned PDF is then checked with OpenPDF's verifier. Malformed requests are
 * expected to surface as IllegalStateException.
 */
package in.aldenor;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.*;
import in.aldenor.service.PdfSigningOperations;
import java.nio.file.*;
import java.util.*;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs each job through the controller bean, signing its hashes with the test keystore.
 */
@SpringBootTest
class ESignProcessingControllerTest {
	private static final String PDF = "src/test/resources/agreement.pdf", KEYSTORE = "src/test/resources/signer.p12";

	private final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private ESignProcessingController controller;

	/**
	 * Stands in for the external signer, loading the test key and producing the CMS signature for
	 * each returned hash.
	 */
	@Autowired
	private PdfSigningOperations operations;

	@Test
	void welcomeAnswersReadyText() {
		assertTrue(controller.welcome().contains("Application is Ready"));
	}

	@Test
	void eachEndpointAnswersVerifiedPdfOrError() throws Exception {
		// Each handler must accept a correctly signed job and also reject an empty JSON object.
		for (UnaryOperator<String> handler : List.<UnaryOperator<String>>of(controller::signPdf, controller::signPdfv1,
				controller::signPdfv4)) {
			assertVerified(sign(handler, null));
			assertThrows(IllegalStateException.class, () -> handler.apply("{}"));
		}
		// A hash of 00 matches no prepared field, so filling must fail.
		assertThrows(IllegalStateException.class, () -> sign(controller::signPdfv4, "00"));
		assertThrows(IllegalStateException.class, () -> controller.getTxnRefApi("{}"));
	}

	@Test
	void signPdfInternallyWritesVerifiedPdf() throws Exception {
		Path out = Files.createTempFile("signed", ".pdf");
		// Signs page 2 in one call, loading the keystore itself, so no prior readKeyStoreFile is
		// needed.
		operations.signPdfInternally(PDF, out.toString(), KEYSTORE, "changeit", "signer", "r", "l", "c", "Signer", 50,
				50, 250, 120, 2);
		assertVerified(Files.readAllBytes(out));
	}

	private byte[] sign(UnaryOperator<String> handler, String hash) throws Exception {
		// Jackson writes the byte[] PDF as Base64, matching the service's decoding. Pages 1 and 2
		// get the appearance, but only page 1 gets the field.
		Map<?, ?> ref = mapper.readValue(controller.getTxnRefApi(mapper.writeValueAsString(Map.of("pdf",
				Files.readAllBytes(Path.of(PDF)), "pageNumbers", new int[] { 1, 2 }, "llx", 50, "lly", 50, "urx", 250,
				"ury", 120, "showText", true, "signatureText", "Signed"))), Map.class);
		// Loads the key into the shared bean before signHash, which needs it.
		operations.readKeyStoreFile(KEYSTORE, "changeit", "signer");
		// The hash override lets a test send a mismatching value while still signing the real one.
		return mapper.readTree(handler.apply(mapper.writeValueAsString(Map.of("txnRef", ref.get("txnRef"), "signature",
				operations.signHash((String) ref.get("hash")), "hash", hash == null ? ref.get("hash") : hash))))
				.get("signedPdf").binaryValue();
	}

	private static void assertVerified(byte[] pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		// Checks only the first signature field, whose verify compares the embedded digest with
		// the PDF's byte ranges.
		assertTrue(fields.verifySignature(fields.getSignatureNames().get(0)).verify());
	}
}
