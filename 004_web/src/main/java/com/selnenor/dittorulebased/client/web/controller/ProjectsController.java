package com.selnenor.dittorulebased.client.web.controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;

@Controller
public class ProjectsController {
    static Logger logger = LogManager.getLogger(ProjectsController.class.getName());

}
