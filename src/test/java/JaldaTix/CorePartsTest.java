/*
 * Unit tests for the smaller parts: date parsing, filter expression trees, EDM property
 * attributes, entity descriptors, heap cursors and links, record copying, the RC4 round trip and
 * the access-denied error.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

public class CorePartsTest
{
	@Test
	public void marketoDate() throws Exception
	{
		MarketoDate d = MarketoDate.parseWithFormat("2024-03-15 10:20:30", MarketoDate.DATE_TIME_FORMAT);
		assertEquals(2024, d.getYear());
		// The month is 1-based, so March gives 3.
		assertEquals(3, d.getMonth());
		assertEquals("2024-03-15 10:20:30", d.toDateTimeString());
		assertEquals("2024-03-15", d.toDateString());
		assertEquals("15/03/2024", d.format("dd/MM/yyyy"));
		// Month 13, an empty pattern, and parse without a pattern on a date-only text all throw.
		assertThrows(Exception.class, () -> MarketoDate.parseWithFormat("2024-13-45", MarketoDate.DATE_FORMAT));
		assertThrows(Exception.class, () -> MarketoDate.parseWithFormat("2024-03-15", ""));
		assertThrows(ConnectorException.class, () -> MarketoDate.parse("2024-03-15"));
	}

	@Test
	public void logicalExpression() throws Exception
	{
		ComparisonExpression a = new ComparisonExpression("a", "=", "1");
		ComparisonExpression b = new ComparisonExpression("b", ">", "2");
		ComparisonExpression c = new ComparisonExpression("c", "IN", "('x','y')");
		LogicalExpression tree = new LogicalExpression(LogicalOperator.And, a, new LogicalExpression(LogicalOperator.Or, b, c));
		StringBuilder sb = new StringBuilder();
		tree.appendTo(sb, new ExprContext());
		// appendTo wraps every logical node in parentheses and writes IN values as given.
		assertEquals("(a = 1 AND (b > 2 OR c IN ('x','y')))", sb.toString());

		// a is known true, b known false, c undecided
		Vector<String> seen = new Vector<String>();
		ExprVisitor v = new ExprVisitor()
		{
			public void visit(Expression e)
			{
				seen.add(((ComparisonExpression)e).column.name);
			}

			public Object evaluate(Expression e)
			{
				String n = ((ComparisonExpression)e).column.name;
				return n.equals("a") ? (Object)true : n.equals("b") ? (Object)false : e;
			}
		};
		tree.visit(v);
		// visit reaches the comparisons depth-first, left before right.
		assertEquals("[a, b, c]", seen.toString());
		// a AND (b OR c) with a true and b false: the OR reduces to c, the AND with true reduces
		// to c, and the same instance is returned.
		assertSame(c, tree.evaluate(v));
		// A false side decides AND and a true side decides OR, whatever the undecided side is.
		assertEquals(false, new LogicalExpression(LogicalOperator.And, c, b).evaluate(v));
		assertEquals(true, new LogicalExpression(LogicalOperator.Or, c, a).evaluate(v));
		assertSame(c, new LogicalExpression(LogicalOperator.And, c, a).evaluate(v));
		// With two undecided sides the OR node is kept and prints as before; appendTo accepts a
		// null context here.
		Object kept = new LogicalExpression(LogicalOperator.Or, c, c.copy()).evaluate(v);
		sb.setLength(0);
		((Expression)kept).appendTo(sb, null);
		assertEquals("(c IN ('x','y') OR c IN ('x','y'))", sb.toString());

		// copy is deep: renaming the column of the copy leaves the original a unchanged.
		LogicalExpression copy = (LogicalExpression)tree.copy();
		((ComparisonExpression)copy.left).column.name = "z";
		assertEquals("a", a.column.name);
	}

	@Test
	public void edmProperty() throws Exception
	{
		XmlAttributeList attrs = new XmlAttributeList();
		attrs.add("Name", "Id");
		attrs.add("type", "Edm.Int32");
		attrs.add("Nullable", "False");
		EdmProperty p = new EdmProperty("Property", attrs);
		// Attributes are listed in insertion order as name="value" pairs separated by spaces.
		assertEquals("Name=\"Id\" type=\"Edm.Int32\" Nullable=\"False\"", p.getAttributes());
		assertEquals("Edm.Int32", p.getEdmType());
		// Nullable compares without regard to case, "False" and "TRUE". A property without a type
		// attribute counts as a custom type, while Edm.Int32 does not.
		assertFalse(p.isNullable());
		assertFalse(p.isCustomType());
		EdmProperty c = (EdmProperty)p.clone();
		// clone gives a distinct object that keeps the tag and type.
		assertNotSame(p, c);
		assertEquals("Edm.Int32", c.getEdmType());
		assertEquals("Property", c.getTag());

		XmlAttributeList other = new XmlAttributeList();
		other.add("Nullable", "TRUE");
		EdmProperty q = new EdmProperty("Property", other);
		assertTrue(q.isNullable());
		assertTrue(q.isCustomType());
	}

	@Test
	public void entityDescriptor()
	{
		EntityDescriptor d = new EntityDescriptor(DateFormatter.class, "todate", EntityDescriptor.KIND_ATTRIBUTE);
		assertEquals("JaldaTix.DateFormatter", d.getClassName());
		assertEquals("DateFormatter", d.getSimpleName());
		assertEquals("Attribute", d.getTypeName());
		assertEquals(d.getKey(), d.toString());
		// The key ignores the name, todate or other, but changes with the kind and the class.
		assertEquals(d.getKey(), new EntityDescriptor(DateFormatter.class, "other", EntityDescriptor.KIND_ATTRIBUTE).getKey());
		assertNotEquals(d.getKey(), new EntityDescriptor(DateFormatter.class, "todate", EntityDescriptor.KIND_ITEM).getKey());
		assertNotEquals(d.getKey(), new EntityDescriptor(DayFunction.class, "todate", EntityDescriptor.KIND_ATTRIBUTE).getKey());
		assertEquals("Item", new EntityDescriptor(Object.class, "x", EntityDescriptor.KIND_ITEM).getTypeName());
		assertEquals("Feed", new EntityDescriptor(Object.class, "x", EntityDescriptor.KIND_FEED).getTypeName());
		// Kind 9 gives Operation.
		assertEquals("Operation", new EntityDescriptor(Object.class, "x", 9).getTypeName());
		assertEquals(14, new FixedTypeNode().getType());
	}

	@Test
	public void heap()
	{
		MemoryHeap heap = new MemoryHeap(256);
		HeapCursor cur = new HeapCursor(heap, 100);
		cur.setLongValue(42);
		// A long set at cursor 100 is read back at address 108.
		assertEquals(42, heap.readLong(108));
		// advance(2) from 100 returns 124, 12 bytes a step; the new slot reads 0, and stepping
		// back -2 finds 42 again.
		assertEquals(124, cur.advance(2));
		assertEquals(0, cur.getLongValue());
		cur.advance(-2);
		assertEquals(42, cur.getLongValue());
		// A cursor made without a heap still keeps its value.
		HeapCursor free = new HeapCursor();
		free.setLongValue(7);
		assertEquals(7, free.getLongValue());

		HeapRef first = new HeapRef(heap, 8);
		HeapRef second = new HeapRef(heap, 16);
		first.setNext(second);
		second.setNext(null);
		// next rebuilds a reference from the stored address, and after setNext(null) next is null.
		// A reference made without a heap returns the very object it was given.
		assertEquals(16, first.next().address);
		assertNull(first.next().next());
		HeapRef loose = new HeapRef();
		loose.setNext(first);
		assertSame(first, loose.next());
	}

	@Test
	public void channelRecordCopy()
	{
		ChannelRecord r = new ChannelRecord();
		r.flags = 3;
		r.mode = 4;
		r.payload = new RecordPayload(new byte[] { 1, 2 });
		ChannelRecord c = r.copy();
		// The copy has its own payload bytes: changing the original afterwards leaves the copy at
		// {1, 2}.
		r.payload.data[0] = 9;
		assertEquals(3, c.flags);
		assertEquals(4, c.mode);
		assertArrayEquals(new byte[] { 1, 2 }, c.payload.data);
		r.payload = null;
		// A null payload makes copy throw NullPointerException.
		assertThrows(NullPointerException.class, r::copy);
	}

	@Test
	public void rc4RoundTrip() throws Exception
	{
		byte[] key = "secret key".getBytes();
		byte[] data = "Marketo lead 42".getBytes();
		byte[] enc = Rc4Cipher.rc4Encrypt(data, key);
		// The ciphertext differs from the plaintext, the same key decrypts it, and another key
		// does not.
		assertFalse(java.util.Arrays.equals(data, enc));
		assertArrayEquals(data, Rc4Cipher.rc4Decrypt(enc, key));
		assertFalse(java.util.Arrays.equals(data, Rc4Cipher.rc4Decrypt(enc, "other key".getBytes())));
	}

	@Test
	public void accessDenied()
	{
		AccessDeniedException e = new AccessDeniedException();
		// A new AccessDeniedException has the code rsb:auth, a fixed message and no detail.
		assertEquals("rsb:auth", e.getCode());
		assertEquals("Access denied.", e.getMessage());
		assertNull(e.getDetail());
	}
}
