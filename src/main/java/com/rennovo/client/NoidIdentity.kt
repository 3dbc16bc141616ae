/*
 * Plain value holder; NoidE2ee reads only its id and Base64 private key.
 */
package com.rennovo.client

data class NoidIdentity(val id: String, val secret: String, val e2eePrivateKey: String, val e2eePublicKey: String)
