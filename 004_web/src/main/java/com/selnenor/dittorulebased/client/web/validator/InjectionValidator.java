/*
 * Character blacklist check: each overload scans text for any character in NOT_ALLOW_CHARACTERS
 * and answers false if one is found. The Object overload first serializes its argument to JSON
 * with Jackson.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class InjectionValidator {
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"
            + "waZyGiqtOqusrdKDWe2nTugzbCJVvArZfPtLY8DUCK6O5l32"
            + "1N2VoQ1MvYCMTPZEXdHQL5Kk+wUDdlfS9MJAX3MoswRT4+fS"
            + "VgwIJXcJrPc1FKNWLLm4rOxybg7U5mMUg0OaTEl7dJcl5u0G"
            + "6koNzzbruyV850aMDAXkC6toaGq4mUAHWRzPaEItMg2gK1qT"
            + "+tjOze//Q8eonPkILrynCXCTgRIs+I/2Mc+uojGBuBiGph1E"
            + "zKdqsHHPUwCPeTrQ3CTxw2QsNsPXL6DLmFXN/1/vvylvQAsj"
            + "oK83cmjvLEVKDhvIGvmUBjFIG27u1Hd5OLav6FqzYLgBVMru"
            + "x9W7uwIDAQAB";
    static Logger logger = LogManager.getLogger(InjectionValidator.class.getName());
    /**
     * Any one of these characters makes a string invalid. Matching is exact char equality, with no
     * escaping or case rules.
     */
    public static final char[] NOT_ALLOW_CHARACTERS = { '<', '>', '=', '?', '+', '*',
            '%', '#', '/', '\\', '~', '`' };
    public Boolean isValidInjection(String query) {
        Boolean isValid = true;

        for (int i = 0; i < query.length(); i++) {
            char chr = query.charAt(i);
            for (int j = 0; j < NOT_ALLOW_CHARACTERS.length; j++) {
                if (NOT_ALLOW_CHARACTERS[j] == chr) {
                    isValid = false;
                    // The break leaves only the inner loop, so the outer scan still runs to the
                    // end of the string. Once isValid is set to false, it stays false.
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * This overload scans the JSON text, so both field names and values are checked. Quotes,
     * braces, colons and commas are not blocked, so ordinary JSON structure passes. Jackson
     * failures propagate as JsonProcessingException.
     */
    public Boolean isValidInjection(Object object) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        String query = mapper.writeValueAsString(object);
        Boolean isValid = true;

        for (int i = 0; i < query.length(); i++) {
            char chr = query.charAt(i);
            for (int j = 0; j < NOT_ALLOW_CHARACTERS.length; j++) {
                if (NOT_ALLOW_CHARACTERS[j] == chr) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }
}
