package CyroLor;

/**
 * MGF1 with the digest it uses.
 */
class MaskGenAlgorithm extends AlgorithmIdentifier {
    /**
     * The same object as parameters, so setting its fields changes what MGF1 encodes.
     */
    AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier();

    MaskGenAlgorithm() {
        // The OID of MGF1, as the class states.
        oid.value = "1.2.840.113549.1.1.8";
        parameters = digestAlgorithm;
    }
}
