/*
 * Standalone entry point that calls ConnectModel.getConnection once and then prints an empty line.
 */
package com.selnenor.dittorulebased.client.web.test;

import com.selnenor.dittorulebased.client.web.model.ConnectModel;

public class TestDatabaseConnection {
    public static void main(String[] args) {
        ConnectModel.getConnection();

        System.out.println();
    }
}
