package CyroLor;

/**
 * RSAES-OAEP-params: the digest, the mask generation and the label source, each explicitly tagged.
 */
class OaepParameters extends SequenceNode {
    AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();
    MaskGenAlgorithm maskGenAlgorithm = new MaskGenAlgorithm();
    AlgorithmIdentifier sourceAlgorithm = new AlgorithmIdentifier();

    @Override
    ParseNode[] fields() {
        // Explicit tags [0], [1] and [2], in the order of RSAES-OAEP-params; the mask generation
        // holds its own digest apart from hashAlgorithm.
        return new ParseNode[] {new ExplicitNode(0xA0, hashAlgorithm), new ExplicitNode(0xA1, maskGenAlgorithm),
            new ExplicitNode(0xA2, sourceAlgorithm)};
    }
}
