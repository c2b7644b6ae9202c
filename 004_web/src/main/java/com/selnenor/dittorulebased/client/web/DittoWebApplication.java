package com.selnenor.dittorulebased.client.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DittoWebApplication {

    public static void main(String[] args) {
        // Weka finds classes named in options (DecisionTable's search, RandomForest's tree) by scanning the
        // class path, which cannot look into the nested jars of the packaged application; this makes it load them by name
        System.setProperty("weka.test.maventest", "true");
        SpringApplication.run(DittoWebApplication.class, args);
    }

}
