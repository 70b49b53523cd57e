/*
 * Names the deployment targets and maps each to the base URL of its mobile service.
 */
package com.ralnoro.consumer.spider.config;

public enum Environment {
    PINT,
    INT,
    QA,
    REG,
    STAGE,
    PROD;

    public String getMobileBaseUrl() {
        switch (this) {
            case PINT:
                return "https://mobile-vip.pint.dev.example";
            case INT:
                return "https://mobile-vip.int.dev.example";
            case REG:
                return "https://mobile-vip.reg.dev.example";
            case QA:
                return "https://mobile-vip.qa.dev.example";
            case STAGE:
                return "https://mobile-vip.stage.dev.example";
            // PROD shares the default branch, so a constant added without its own case would
            // resolve to the production URL.
            case PROD:
            default:
                return "https://mobile.service.example";
        }
    }
}
