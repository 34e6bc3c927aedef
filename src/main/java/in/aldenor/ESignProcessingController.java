/*
 * Exposes the e-sign service over HTTP. A GET on the root returns a fixed HTML banner. Each POST
 * route takes the raw JSON body as a String, passes it unparsed to one
 * eSignRequestProcessingService method, and returns that method's String as the JSON response. The
 * injected service field is the only shared state, so no request data is kept between calls. Two
 * routes share a target: /gettxnref and /gettxnrefv4 both call getTxnRefv2.
 */
package in.aldenor;

import in.aldenor.service.eSignRequestProcessingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ESignProcessingController {
	/**
	 * Field injection means Spring sets this after construction; a controller built with new has
	 * it null, so every POST handler would log the failure and throw.
	 */
	@Autowired
	private eSignRequestProcessingService requestProcessingService;

	private static final Logger log = LoggerFactory.getLogger(ESignProcessingController.class);

	@GetMapping("/")
	public String welcome() {
		return "<h3>Aldenor ESign Utility v2.0 Application is Ready now  </h3> ";
	}

	@PostMapping(value = "/gettxnref", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )

	public String getTxnRefApi(@RequestBody String getTxnRefReq) {
	
		log.info("In getTxnRefApi getTxnRefApi : " );
		
		// Any exception is logged and answered with status 500.
		// Every POST handler here follows this pattern.
		try {
			return requestProcessingService.getTxnRefv2(getTxnRefReq);
		} catch (Exception e) {
			log.error("E",e);
		}

		// Reached only when the service call threw; the new exception has neither message nor
		// cause, so the original error survives only in the log entry above.
		throw new IllegalStateException();

	}
	
	

	@PostMapping(value = "/signpdf", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)

	public String signPdf(@RequestBody String signString) {
	
		log.info("In signPdf signPdf : " );
		try {
			return requestProcessingService.signPdfv2(signString);
		} catch (Exception e) {
			log.error("E",e);
		}

		throw new IllegalStateException();

	}
	
	/**
	 * The path /signpdfv2 is served by the Java method signPdfv1, which calls signPdfv3 on the
	 * service, so route, method and service names differ here.
	 */
	@PostMapping(value = "/signpdfv2", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)

	public String signPdfv1(@RequestBody String signString) {
	
		log.info("In signPdf signPdf : " );
		try {
			return requestProcessingService.signPdfv3(signString);
		} catch (Exception e) {
			log.error("E",e);
		}

		throw new IllegalStateException();

	}

	@PostMapping(value = "/gettxnrefv4", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )

	public String getTxnRefApiv4(@RequestBody String getTxnRefReq) {
	
		log.info("In getTxnRefApi getTxnRefApi : " );
		
		try {
			return requestProcessingService.getTxnRefv2(getTxnRefReq);
		} catch (Exception e) {
			log.error("E",e);
		}

		throw new IllegalStateException();

	}
		@PostMapping(value = "/signpdfv4", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)

	public String signPdfv4(@RequestBody String signString) {
	
		log.info("In signPdf signPdfv4 : " );
		try {
			return requestProcessingService.signPdfv4(signString);
		} catch (Exception e) {
			log.error("E",e);
		}

		throw new IllegalStateException();

	}
}
