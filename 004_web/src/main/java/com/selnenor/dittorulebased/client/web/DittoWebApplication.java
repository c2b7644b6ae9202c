package com.selnenor.dittorulebased.client.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DittoWebApplication {

    public static void main(String[] args) {
        SpringApplication.run(DittoWebApplication.class, args);
    }

}
