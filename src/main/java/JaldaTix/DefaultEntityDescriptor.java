/*
 * Declares an empty subclass of BaseEntity that adds no fields or methods.
 */
package JaldaTix;

public class DefaultEntityDescriptor extends BaseEntity {


}
