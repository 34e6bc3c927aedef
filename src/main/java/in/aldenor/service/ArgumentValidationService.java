/*
 * Registers an empty Spring service bean with no fields or methods.
 */
package in.aldenor.service;

import org.springframework.stereotype.Service;

@Service
public class ArgumentValidationService {

}
