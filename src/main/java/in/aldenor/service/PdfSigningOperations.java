/*
 * Declares the PDF signing operations the services depend on: keystore reading, signing with a
 * keystore in one call, preparing a document for a signature made elsewhere, and appending such
 * signature bytes afterwards. Every method declares throws Exception, so each caller must catch or
 * propagate it. No state or call order is fixed here; the implementing class defines both.
 */
package in.aldenor.service;

import java.util.Map;

/**
 * Interface for PDF signing operations
 */
public interface PdfSigningOperations {
    void readKeyStoreFile(String keystorePath, String password, String alias) throws Exception;
    
    void signPdfInternally(String inputPdf, String outputPdf, String keystorePath, String password, String alias, 
            String reason, String location, String contactInfo, String signerName, float llx, float lly, float urx, float ury, int pageNumber) throws Exception;
    
    /**
     * First of three signPdfExternally overloads: this one takes a single int page, the next takes
     * an int[] of pages, and the third reads the PDF from a byte[] instead of a path. Each returns
     * a Map whose keys the implementation defines.
     */
    Map<String, Object> signPdfExternally(String inputPdf, String outputPdf, String certificateFile, String password, 
            String reason, String location, String contactInfo, 
            float llx, float lly, float urx, float ury, int pageNumber, boolean useImage, String imagePath, 
            int signatureWidth, int signatureHeight) throws Exception;
    
    /**
     * appendExternalSignatureToTempPdf has four overloads, chosen by argument types: an int page
     * or a String signatureHash, with or without a password (and a name). A page passed as a
     * String therefore selects a hash form.
     */
    void appendExternalSignatureToTempPdf(String inputPdf, int pageNumber, byte[] signature) throws Exception;
    
    void appendExternalSignatureToTempPdf(String inputPdf, String signatureHash, byte[] signature) throws Exception;
    
    /**
     * Returns raw bytes, the same byte[] type the append methods take as their signature argument.
     */
    byte[] signHash(String hash) throws Exception;
    public Map<String, Object> signPdfExternally(String inputPdf, String outputPdf, String certificateFile, String password, String reason,
			String location, String contactInfo, float llx, float lly, float urx, float ury, int[] pageNumbers,
			boolean useImage, String imagePath, int signatureWidth, int signatureHeight, boolean showText, String signatureText) throws Exception;
		
		public void appendExternalSignatureToTempPdf(String inputPdf, int pageNumber, byte[] signature,
					String password, String name) throws Exception;
		
		
		public void appendExternalSignatureToTempPdf(String inputPdf, String signatureHash, byte[] signature,
					String password) throws Exception;
		
		
		/**
		 * Unlike the void appendExternalSignatureToTempPdf forms, this and the later append
		 * methods return a String to the caller.
		 */
		public String appendExternalSignatureToTempPdfAndUpdateName(String inputPdf, String signatureHash, byte[] signature,
					String password) throws Exception;
		
		public Map<String, Object> signPdfExternally(byte[] pdfData, String outputPdf, String certificateFile, String password, String reason,
					String location, String contactInfo, float llx, float lly, float urx, float ury, int[] pageNumbers,
					boolean useImage, String imagePath, int signatureWidth, int signatureHeight, boolean showText, String signatureText,
					String textPosition) throws Exception;
		
		
		public Map<String, Object> signPdfExternallyV2(byte[] pdfBytes, String outputPdf, String certificateFilePath,
				String password, String alias, String callbackUrl, String methodName, float llx,
				float lly, float urx, float ury, boolean useImage, String imagePath, int signatureWidth,
				int signatureHeight, String imagePosition, String imagePos, int pageNumber) throws Exception;
		
		
		
		public String appendExternalSignatureToTempPdfAndUpdateNamev2(String inputPdfPath, String outputPdfPath,
				byte[] signature, String statusValue) throws Exception;
		
		public String appendExternalSignaturev3(String inputPdfPath, String outputPdfPath, byte[] signature,
				String signerName, String reason, String location) throws Exception;
		
		
		public String appendExternalSignaturev31(String inputPdfPath, String outputPdfPath, byte[] signature,
				String signerName, String location, String certificateOrId, String hashValue) throws Exception;
		
		public String appendExternalSignaturev4(String inputPdfPath, String outputPdfPath, byte[] signature,
				String signerName, String reason, String location, String hashValue) throws Exception;
		 
}
