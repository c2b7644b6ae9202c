/*
 * Adapts Encryption to Spring Security's PasswordEncoder. encode returns
 * Encryption.scryptUtilPassword of the raw text, and matches returns scryptUtilPasswordValidator
 * of the raw text and the stored value. Both convert the CharSequence with toString, so a null raw
 * password throws.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.security.Encryption;

import org.springframework.security.crypto.password.PasswordEncoder;

public class DittoPasswordEncoder implements PasswordEncoder {

    @Override
    public String encode(CharSequence rawPassword) {
        return Encryption.scryptUtilPassword(rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return Encryption.scryptUtilPasswordValidator(rawPassword.toString(), encodedPassword);
    }

}
