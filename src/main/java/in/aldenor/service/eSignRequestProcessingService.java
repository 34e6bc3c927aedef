/*
 * Prepares PDFs for a detached PKCS#7 signature made elsewhere, then writes that signature into
 * the prepared file. A first request decodes the PDF and writes it under the temp directory, named
 * by a fresh random txnRef, with a zero-filled Contents placeholder. It returns the SHA-256 of the
 * signed byte range. A later request carries that txnRef and the signature bytes, fills the
 * placeholder and returns the file as Base64 JSON. The interface overloads all funnel into one
 * signPdfExternally and one appendSignature, and signHash and signPdfInternally need the key that
 * readKeyStoreFile stores on the bean.
 */
package in.aldenor.service;

import com.fasterxml.jackson.databind.*;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.*;

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.util.*;

import org.springframework.stereotype.Service;

/**
 * The controller's request processing and the one implementation of PdfSigningOperations, on OpenPDF.
 */
@Service
public class eSignRequestProcessingService implements PdfSigningOperations {
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Set by readKeyStoreFile and read by signHash, so both fields are null until a keystore is
	 * loaded; as a default singleton Spring bean, a later load replaces them for every caller.
	 */
	private PrivateKey privateKey;

	private Certificate[] chain;

	/**
	 * Missing numeric fields read as 0 and missing booleans as false through path(). The prepared
	 * file lands at tmpdir/<txnRef>.pdf, which the signPdf methods find again from the same
	 * txnRef, and only txnRef and hash are returned.
	 */
	public String getTxnRefv2(String request) throws Exception {
		JsonNode req = mapper.readTree(request);
		String txnRef = UUID.randomUUID().toString();
		return mapper.writeValueAsString(Map.of("txnRef", txnRef, "hash", signPdfExternally(
				Base64.getDecoder().decode(text(req, "pdf")), tempPath(txnRef) + ".pdf", null, text(req, "password"),
				text(req, "reason"), text(req, "location"), text(req, "contactInfo"), (float) req.path("llx").asDouble(),
				(float) req.path("lly").asDouble(), (float) req.path("urx").asDouble(), (float) req.path("ury").asDouble(),
				mapper.convertValue(req.get("pageNumbers"), int[].class), req.path("useImage").asBoolean(),
				text(req, "imagePath"), 0, 0, req.path("showText").asBoolean(), text(req, "signatureText"), null)
				.get("hash")));
	}

	/**
	 * No hash is passed, so the first pending signature field of tmpdir/<txnRef>.pdf is filled and
	 * the result is written beside it as tmpdir/<txnRef>_signed.pdf.
	 */
	public String signPdfv2(String request) throws Exception {
		JsonNode req = mapper.readTree(request);
		String pdf = tempPath(text(req, "txnRef"));
		return signedPdf(appendExternalSignatureToTempPdfAndUpdateNamev2(pdf + ".pdf", pdf + "_signed.pdf",
				signature(req), text(req, "status")));
	}

	/**
	 * Routes through appendExternalSignaturev3, which like v2 fills the first pending field and
	 * writes the _signed copy.
	 */
	public String signPdfv3(String request) throws Exception {
		JsonNode req = mapper.readTree(request);
		String pdf = tempPath(text(req, "txnRef"));
		return signedPdf(appendExternalSignaturev3(pdf + ".pdf", pdf + "_signed.pdf", signature(req),
				text(req, "signerName"), text(req, "reason"), text(req, "location")));
	}

	/**
	 * Passes the request's hash, so only the field whose byte-range digest equals it is filled. A
	 * hash that matches none makes appendSignature throw IllegalArgumentException, and an absent
	 * hash falls back to the first field.
	 */
	public String signPdfv4(String request) throws Exception {
		JsonNode req = mapper.readTree(request);
		String pdf = tempPath(text(req, "txnRef"));
		return signedPdf(appendExternalSignaturev4(pdf + ".pdf", pdf + "_signed.pdf", signature(req),
				text(req, "signerName"), text(req, "reason"), text(req, "location"), text(req, "hash")));
	}

	/**
	 * An absent field gives a missing node, whose asText(null) returns null instead of text.
	 */
	private static String text(JsonNode req, String field) {
		return req.path(field).asText(null);
	}

	/**
	 * For example, txnRef abc with tmpdir /tmp gives /tmp/abc; callers then append .pdf or
	 * _signed.pdf.
	 */
	private static String tempPath(String txnRef) {
		return Path.of(System.getProperty("java.io.tmpdir"), txnRef).toString();
	}

	private static byte[] signature(JsonNode req) {
		return Base64.getDecoder().decode(text(req, "signature"));
	}

	/**
	 * Reads the finished file whole and wraps it as {"signedPdf": Base64}.
	 */
	private String signedPdf(String path) throws Exception {
		return mapper.writeValueAsString(
				Map.of("signedPdf", Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path)))));
	}

	@Override
	public void readKeyStoreFile(String keystorePath, String password, String alias) throws Exception {
		// The same password opens the store and unlocks the key, and getInstance(File, char[])
		// detects the store type from the file.
		KeyStore keyStore = KeyStore.getInstance(new File(keystorePath), password.toCharArray());
		privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		chain = keyStore.getCertificateChain(alias);
	}

	@Override
	public void signPdfInternally(String inputPdf, String outputPdf, String keystorePath, String password, String alias,
			String reason, String location, String contactInfo, String signerName, float llx, float lly, float urx,
			float ury, int pageNumber) throws Exception {
		// The key must be loaded first because signHash below uses the fields this call sets.
		readKeyStoreFile(keystorePath, password, alias);
		// Prepares outputPdf without a PDF password and with the field on one page. Its range hash
		// is then signed and written back into outputPdf itself, with the field located by that
		// same hash.
		String hash = (String) signPdfExternally(inputPdf, outputPdf, keystorePath, null, reason, location, contactInfo,
				llx, lly, urx, ury, new int[] { pageNumber }, false, null, 0, 0, true, signerName).get("hash");
		appendExternalSignatureToTempPdf(outputPdf, hash, signHash(hash));
	}

	@Override
	public Map<String, Object> signPdfExternally(String inputPdf, String outputPdf, String certificateFile,
			String password, String reason, String location, String contactInfo, float llx, float lly, float urx,
			float ury, int pageNumber, boolean useImage, String imagePath, int signatureWidth, int signatureHeight)
			throws Exception {
		return signPdfExternally(inputPdf, outputPdf, certificateFile, password, reason, location, contactInfo, llx, lly,
				urx, ury, new int[] { pageNumber }, useImage, imagePath, signatureWidth, signatureHeight, false, null);
	}

	@Override
	public void appendExternalSignatureToTempPdf(String inputPdf, int pageNumber, byte[] signature) throws Exception {
		// Writes in place, choosing the signature field whose first widget lies on pageNumber.
		appendSignature(inputPdf, inputPdf, null, pageNumber, null, signature);
	}

	@Override
	public void appendExternalSignatureToTempPdf(String inputPdf, String signatureHash, byte[] signature)
			throws Exception {
		appendSignature(inputPdf, inputPdf, null, 0, signatureHash, signature);
	}

	@Override
	public byte[] signHash(String hash) throws Exception {
		// Expects the 64 hex characters from signPdfExternally, which parse to the 32-byte SHA-256
		// digest.
		byte[] digest = HexFormat.of().parseHex(hash);
		Calendar calendar = Calendar.getInstance();
		PdfPKCS7 pkcs7 = new PdfPKCS7(privateKey, chain, null, "SHA-256", null, false);
		// The authenticated attributes embed the document digest and signing time. Updating with
		// them makes the key sign the attributes, and reusing the same calendar keeps the encoded
		// time matching what was signed.
		byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(digest, calendar, null);
		pkcs7.update(attributes, 0, attributes.length);
		return pkcs7.getEncodedPKCS7(digest, calendar);
	}

	@Override
	public Map<String, Object> signPdfExternally(String inputPdf, String outputPdf, String certificateFile,
			String password, String reason, String location, String contactInfo, float llx, float lly, float urx,
			float ury, int[] pageNumbers, boolean useImage, String imagePath, int signatureWidth, int signatureHeight,
			boolean showText, String signatureText) throws Exception {
		// Reads the whole input file into memory and delegates with no text position.
		return signPdfExternally(Files.readAllBytes(Path.of(inputPdf)), outputPdf, certificateFile, password, reason,
				location, contactInfo, llx, lly, urx, ury, pageNumbers, useImage, imagePath, signatureWidth,
				signatureHeight, showText, signatureText, null);
	}

	@Override
	public void appendExternalSignatureToTempPdf(String inputPdf, int pageNumber, byte[] signature, String password,
			String name) throws Exception {
		appendSignature(inputPdf, inputPdf, password, pageNumber, null, signature);
	}

	@Override
	public void appendExternalSignatureToTempPdf(String inputPdf, String signatureHash, byte[] signature,
			String password) throws Exception {
		appendSignature(inputPdf, inputPdf, password, 0, signatureHash, signature);
	}

	@Override
	public String appendExternalSignatureToTempPdfAndUpdateName(String inputPdf, String signatureHash,
			byte[] signature, String password) throws Exception {
		// For example, /tmp/a.pdf becomes /tmp/a_signed.pdf; a path without a .pdf suffix is left
		// unchanged, so the file is overwritten in place.
		return appendSignature(inputPdf, inputPdf.replaceFirst("\\.pdf$", "_signed.pdf"), password, 0, signatureHash,
				signature);
	}

	@Override
	public Map<String, Object> signPdfExternally(byte[] pdfData, String outputPdf, String certificateFile,
			String password, String reason, String location, String contactInfo, float llx, float lly, float urx,
			float ury, int[] pageNumbers, boolean useImage, String imagePath, int signatureWidth, int signatureHeight,
			boolean showText, String signatureText, String textPosition) throws Exception {
		try (OutputStream out = new FileOutputStream(outputPdf)) {
			// A null password opens the PDF without one; otherwise the bytes use the platform
			// default charset.
			PdfReader reader = new PdfReader(pdfData, password == null ? null : password.getBytes());
			// '\0' keeps the PDF version, and append mode keeps the original bytes intact so
			// earlier signatures remain valid.
			PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			// Only pageNumbers[0] receives the signature field, so the array needs at least one
			// entry.
			appearance.setVisibleSignature(new Rectangle(llx, lly, urx, ury), pageNumbers[0], null);
			appearance.setAcro6Layers(true);
			appearance.setLayer2Text(showText ? signatureText : "");
			if (useImage) {
				appearance.setSignatureGraphic(Image.getInstance(imagePath));
				appearance.setRender(showText ? PdfSignatureAppearance.SignatureRenderGraphicAndDescription
						: PdfSignatureAppearance.SignatureRenderGraphic);
			}
			PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dictionary.setReason(reason);
			dictionary.setLocation(location);
			dictionary.setContact(contactInfo);
			dictionary.setDate(new PdfDate());
			appearance.setCryptoDictionary(dictionary);
			// Later pages receive only a drawn copy of the appearance at (llx, lly) and no field,
			// so appendSignature's page match can only find the first page.
			for (int i = 1; i < pageNumbers.length; i++) {
				stamper.getOverContent(pageNumbers[i]).addTemplate(appearance.getAppearance(), llx, lly);
			}
			// Reserves 16386 bytes for Contents: 8192 signature bytes as 16384 hex digits, plus
			// the < and > delimiters. appendSignature relies on this layout.
			appearance.preClose(Map.of(PdfName.CONTENTS, 8192 * 2 + 2));
			// Hashes everything except the Contents placeholder, which are the same two ranges
			// appendSignature digests. The signer therefore signs exactly what verification later
			// checks.
			String hash = HexFormat.of()
					.formatHex(MessageDigest.getInstance("SHA-256").digest(appearance.getRangeStream().readAllBytes()));
			PdfDictionary contents = new PdfDictionary();
			// Fills the placeholder with 8192 zero bytes written as hex, and close then finalizes
			// the file with the reserved span intact.
			contents.put(PdfName.CONTENTS, new PdfString(new byte[8192]).setHexWriting(true));
			appearance.close(contents);
			return Map.of("hash", hash);
		}
	}

	@Override
	public Map<String, Object> signPdfExternallyV2(byte[] pdfBytes, String outputPdf, String certificateFilePath,
			String password, String alias, String callbackUrl, String methodName, float llx, float lly, float urx,
			float ury, boolean useImage, String imagePath, int signatureWidth, int signatureHeight,
			String imagePosition, String imagePos, int pageNumber) throws Exception {
		return signPdfExternally(pdfBytes, outputPdf, certificateFilePath, password, null, null, null, llx, lly, urx,
				ury, new int[] { pageNumber }, useImage, imagePath, signatureWidth, signatureHeight, false, null, null);
	}

	@Override
	public String appendExternalSignatureToTempPdfAndUpdateNamev2(String inputPdfPath, String outputPdfPath,
			byte[] signature, String statusValue) throws Exception {
		return appendSignature(inputPdfPath, outputPdfPath, null, 0, null, signature);
	}

	@Override
	public String appendExternalSignaturev3(String inputPdfPath, String outputPdfPath, byte[] signature,
			String signerName, String reason, String location) throws Exception {
		return appendSignature(inputPdfPath, outputPdfPath, null, 0, null, signature);
	}

	@Override
	public String appendExternalSignaturev31(String inputPdfPath, String outputPdfPath, byte[] signature,
			String signerName, String location, String certificateOrId, String hashValue) throws Exception {
		return appendSignature(inputPdfPath, outputPdfPath, null, 0, hashValue, signature);
	}

	@Override
	public String appendExternalSignaturev4(String inputPdfPath, String outputPdfPath, byte[] signature,
			String signerName, String reason, String location, String hashValue) throws Exception {
		return appendSignature(inputPdfPath, outputPdfPath, null, 0, hashValue, signature);
	}

	/**
	 * With pageNumber > 0, selects the field whose first widget sits on that page. Otherwise it
	 * selects the first field whose byte-range SHA-256 equals signatureHash, or simply the first
	 * field when signatureHash is null. It then rewrites the whole file to outputPdf, which may
	 * equal inputPdf.
	 */
	private String appendSignature(String inputPdf, String outputPdf, String password, int pageNumber,
			String signatureHash, byte[] signature) throws Exception {
		byte[] pdf = Files.readAllBytes(Path.of(inputPdf));
		AcroFields fields = new PdfReader(pdf, password == null ? null : password.getBytes()).getAcroFields();
		for (String name : fields.getSignatureNames()) {
			PdfArray range = fields.getSignatureDictionary(name).getAsArray(PdfName.BYTERANGE);
			// ByteRange [0, 1000, 17386, 500], for example, covers bytes 0–999 and 17386–17885 and
			// skips the 16386-byte Contents starting at 1000.
			int[] r = range.getArrayList().stream().mapToInt(n -> ((PdfNumber) n).intValue()).toArray();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(pdf, r[0], r[1]);
			digest.update(pdf, r[2], r[3]);
			if (pageNumber > 0 ? (int) fields.getFieldPositions(name)[0] == pageNumber
					: signatureHash == null || HexFormat.of().formatHex(digest.digest()).equals(signatureHash)) {
				byte[] hex = HexFormat.of().formatHex(signature).getBytes();
				// r[1] points at '<', so the hex starts one byte later. The signature must be at
				// most 8192 bytes for its hex to fit; a shorter one leaves the trailing zero
				// digits as padding.
				System.arraycopy(hex, 0, pdf, r[1] + 1, hex.length);
				Files.write(Path.of(outputPdf), pdf);
				return outputPdf;
			}
		}
		// Also reached when the file has no signature fields at all.
		throw new IllegalArgumentException("No pending signature matches");
	}
}
