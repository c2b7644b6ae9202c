package com.selnenor.dittorulebased.client.web.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class InjectionValidator {
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"
            + "kSejudl5IiNLizFLnbv3IGNC1fdfDvv0B4aPI9xeearuJFGo"
            + "+YxyYVO8Kv3Tf/R9cT4Kr5cbQPzULhoBgkiXc5rdEJRLPhPo"
            + "mB7tcUU0WvJjrygoupVPdQCw/QwwkwOtZ8uRALW0QW+jzqeY"
            + "5MyHMFYjzxBVkMpGwmYgKVRGxW0ScMjjyA7NhSoM4Lc6u8JM"
            + "oh+Kg8szwKaFoW4HKInZ92z638wVn0D6ZJ6Iy3jqiCVDmgOk"
            + "xus9PbX4Vmc9MMSMYM0TCQOP+U4VJAZDHm3gGRX9JuLmwc9c"
            + "yhfgYUxvDScEHP//MrmuHfWsUMk5gjW5oCsRpHLO1e81JMgf"
            + "cpUEawIDAQAB";
    static Logger logger = LogManager.getLogger(InjectionValidator.class.getName());
    public static final char[] NOT_ALLOW_CHARACTERS = { '<', '>', '=', '?', '+', '*',
            '%', '#', '/', '\\', '~', '`' };
    public Boolean isValidInjection(String query) {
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
