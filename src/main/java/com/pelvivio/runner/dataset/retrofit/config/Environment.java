/*
 * Maps each deployment environment to its mobile API base URL. PROD uses the default branch, as
 * would any constant added without its own case.
 */
package com.pelvivio.runner.dataset.retrofit.config;

/**
 * Environment configuration
 */
public enum Environment {
    PINT, INT, QA, REG, STAGE, PROD;

    public String getMobileBaseUrl() {
        switch (this) {
            case PINT:
                return "https://api-vip.pint.dev.example";
            case INT:
                return "https://api-vip.int.dev.example";
            case QA:
                return "https://api-vip.qa.dev.example";
            case REG:
                return "https://api-vip.reg.dev.example";
            case STAGE:
                return "https://api-vip.stage.dev.example";
            default:
                return "https://api.example";
        }
    }
}
