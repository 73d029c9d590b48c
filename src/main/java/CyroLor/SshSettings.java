package CyroLor;

/**
 * The algorithm lists of an SSH session, each a comma-separated list in order of preference;
 * an empty list keeps the defaults.
 */
interface SshSettings {
    void setCompressionAlgorithms(String algorithms);

    void setEncryptionAlgorithms(String algorithms);

    void setKeyExchangeAlgorithms(String algorithms);
}
