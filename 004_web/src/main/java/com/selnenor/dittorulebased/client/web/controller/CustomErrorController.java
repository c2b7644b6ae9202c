/*
 * Serves the /error path by returning a view named "error" with no model data.
 */
package com.selnenor.dittorulebased.client.web.controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CustomErrorController implements ErrorController {
    static Logger logger = LogManager.getLogger(CustomErrorController.class.getName());

    /**
     * No HTTP method is given, so a request to /error with any method gets the same view.
     */
    @RequestMapping("/error")
    public ModelAndView customError() {
        return new ModelAndView("error");
    }

}
