package cern.cmw.util.config;

/**
 * Stand-in for the configuration type of an outside library that no registry serves. Only the type is needed:
 * SsoAuthenticationClientBuilder.setConfig() takes it and nothing reads from it.
 */
public class Configuration {
}
