package com.talromex.eap.keytool;

import java.util.UUID;

/**
 * Stand-in for the platform's id generator (EAP.keyTool).
 */
public class KeyTool {

    public String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
