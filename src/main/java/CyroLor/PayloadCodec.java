/*
 * Parse node made of a header, body and trailer element, encoded in that order inside one
 * tag-wrapped block and decoded in the same order. Only the parser-taking constructor passes the
 * parser on, and only to the trailer.
 */
package CyroLor;

class PayloadCodec extends ParseNode
{
    HeaderElement header;
    BodyElement body;
    TrailerElement trailer;

    public PayloadCodec()
    {
        header = new HeaderElement();
        body = new BodyElement();
        tag = 48;
        trailer = new TrailerElement();
    }

    public PayloadCodec(ParserContext parser)
    {
        header = new HeaderElement();
        body = new BodyElement();
        tag = 48;
        trailer = new TrailerElement(parser);
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException
    {
        // Parts go to a separate buffer so wrapWithTag can wrap their combined bytes before they
        // reach writer.
        EncodingBuffer subWriter = new EncodingBuffer();
        header.writeTo(subWriter);
        body.writeTo(subWriter);
        trailer.writeTo(subWriter);
        subWriter.wrapWithTag(tag);

        writer.writeBytes(subWriter.toByteArray());
    }

    @Override
    protected int decode(byte[] buffer, int offset)
    {
        // Parsing stops at the first invalid element and returns the offset it reached; the
        // remainder is decoded only after all three parts are valid.
        int nextOffset = header.parse(buffer, offset);
        if (!header.valid)
            return nextOffset;

        nextOffset = body.parse(buffer, nextOffset);
        if (!body.valid)
            return nextOffset;

        nextOffset = trailer.parse(buffer, nextOffset);
        if (!trailer.valid)
            return nextOffset;

        return decodeRemainder(buffer, nextOffset);
    }
}
