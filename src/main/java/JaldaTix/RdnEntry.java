package JaldaTix;

/**
 * AttributeTypeAndValue of a relative distinguished name: the type's object identifier and the value.
 */
class RdnEntry extends CompositeCodec
{
}
