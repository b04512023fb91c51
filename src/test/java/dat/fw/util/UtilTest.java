/*
 * Checks the functional helpers in dat.fw.util by example: immutable IList construction, access,
 * serialization and list operations, the Maybe, Either, Pair, Tup3 and Lazy values, and the Fun
 * family with partial application and composition. The static odd, twice and minus functions are
 * shared fixtures. Most expected values are the toString forms of lists and pairs, so those
 * formats are also fixed by these tests.
 */
package dat.fw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

public class UtilTest {

  /**
   * Also true for negative odd numbers, because -3 % 2 is -1 and so not 0.
   */
  static final Fun<Integer, Boolean> odd = new Fun<Integer, Boolean>() {
    public Boolean apply(Integer x) { return x % 2 != 0; }
  };

  static final Fun<Integer, Integer> twice = new Fun<Integer, Integer>() {
    public Integer apply(Integer x) { return 2 * x; }
  };

  /**
   * minus is not commutative, which lets the fold tests below tell left and right folds apart.
   */
  static final Fun2<Integer, Integer, Integer> minus = new Fun2<Integer, Integer, Integer>() {
    public Integer apply(Integer x, Integer y) { return x - y; }
  };

  /**
   * Varargs shortcut so test lists can be written inline.
   */
  static IList<Integer> list(Integer... xs) {
    return IList.mkIList(xs);
  }

  @Test
  public void ilistBuildsAndReads() throws Exception {
    IList<Integer> l = IList.Cons(1, IList.Cons(2, IList.mk1(3)));
    assertEquals("[1, 2, 3]", l.toString());
    assertEquals("[]", IList.Nil().toString());
    // fromArray with a single index starts at that offset, so {0, 1, 2, 3} from 1 gives [1, 2, 3].
    assertTrue(IList.equals(l, IList.fromArray(new Integer[] {0, 1, 2, 3}, 1)));
    assertTrue(IList.equals(l, IList.fromCollection(Arrays.asList(1, 2, 3))));
    assertFalse(IList.equals(l, list(1, 2)));
    // With offset 1 and count 2, {1, 2, 3, 4} gives [2, 3].
    assertEquals("[2, 3]", IList.fromArray(new Integer[] {1, 2, 3, 4}, 1, 2).toString());
    assertEquals(1, (int) l.head());
    assertEquals("[2, 3]", l.tail().toString());
    assertEquals(3, (int) l.last());
    assertEquals("[1, 2]", l.init().toString());
    assertEquals(2, (int) l.nth(1));
    assertEquals(3, l.length());
    assertEquals(Arrays.asList(1, 2, 3), l.toList());
    // After one next on a three-element list the iterator still has elements.
    Iterator<Integer> it = l.iterator();
    assertEquals(1, (int) it.next());
    assertTrue(it.hasNext());
    try {
      IList.Nil().head();
      fail();
    } catch (NoSuchElementException e) {
    }
    // Indexes start at 0, so on a list of three, 3 is one past the end.
    try {
      l.nth(3);
      fail();
    } catch (IndexOutOfBoundsException e) {
    }
    // A round trip through Java serialization must keep both the length and the elements.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(l);
    IList<?> copy = (IList<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(3, copy.length());
    assertEquals("[1, 2, 3]", copy.toString());
  }

  @Test
  public void ilistTransformsFoldsAndSearches() throws Exception {
    IList<Integer> l = list(1, 2, 3, 2);
    assertEquals("[1, 2, 3, 2, 5]", l.append(IList.mk1(5)).toString());
    assertEquals("[2, 3, 2, 1]", IList.reverse(l).toString());
    assertEquals("[2, 4, 6, 4]", IList.map(twice, l).toString());
    // The trailing argument 1 skips the first source element: [1, 2, 3] from index 1 gives [2, 3],
    // doubled to [4, 6].
    assertEquals("[4, 6]", IList.map(twice, Arrays.asList(1, 2, 3), 1).toString());
    assertEquals("[1, 3]", IList.filter(odd, l).toString());
    // filtermap keeps only the Just results: the odd 1 and 3 become 2 and 6, and the evens are
    // dropped.
    assertEquals("[2, 6]", IList.filtermap(new Fun<Integer, Maybe<Integer>>() {
      public Maybe<Integer> apply(Integer x) { return x % 2 != 0 ? Maybe.Just(2 * x) : Maybe.<Integer>Nothing(); }
    }, l).toString());
    Fun1E<Integer, Integer> inverse = new Fun1E<Integer, Integer>() {
      public Integer call(Integer x) throws Exception {
        if (x == 0) throw new Exception("zero");
        return 6 / x;
      }
    };
    assertEquals("[6, 3]", IList.mapE(inverse, Arrays.asList(1, 2)).toString());
    try {
      // mapE stops at the first function that throws and passes that same exception on, rather
      // than a wrapped one.
      IList.mapE(inverse, Arrays.asList(1, 0));
      fail();
    } catch (Exception e) {
      assertEquals("zero", e.getMessage());
    }
    assertEquals("[1, 2]", IList.take(2, l).toString());
    assertEquals("[3, 2]", IList.drop(2, l).toString());
    // dropWhile stops at the first element that fails the test, so the later 3 is kept: [1, 2, 3,
    // 2] gives [2, 3, 2].
    assertEquals("[2, 3, 2]", IList.dropWhile(odd, l).toString());
    assertEquals("([1], [2, 3, 2])", IList.splitAt(1, l).toString());
    // zip stops at the shorter list, so four numbers and two letters give two pairs.
    IList<Pair<Integer, String>> zipped = IList.zip(l, IList.mkIList("a", "b"));
    assertEquals("[(1, a), (2, b)]", zipped.toString());
    assertEquals("([1, 2], [a, b])", IList.unzip(zipped).toString());
    assertEquals("[x, x]", IList.replicate(2, new Lazy<String>("x") {}).toString());
    // foldl nests from the left: (((0 - 1) - 2) - 3) - 2 = -8.
    assertEquals(-8, (int) IList.foldl(minus, 0, l));
    // foldr nests from the right: 1 - (2 - (3 - 0)) = 1 - (-1) = 2.
    assertEquals(2, (int) IList.foldr(minus, 0, list(1, 2, 3)));
    assertFalse(IList.all(odd, l));
    assertTrue(IList.any(odd, l));
    assertTrue(IList.elem(3, l));
    // elemIndex gives the first match (index 1 for 2), elemLastIndex the last (index 3), and -1
    // when there is none.
    assertEquals(1, IList.elemIndex(2, l));
    assertEquals(3, IList.elemLastIndex(2, l));
    assertEquals(-1, IList.elemIndex(9, l));
    assertEquals("b", IList.lookup(2, zipped).fromJust());
    assertTrue(IList.lookup(9, zipped).isNothing());
    assertEquals("[1, 2, 3]", IList.nub(l).toString());
    // delete takes out only the first 2 of [1, 2, 3, 2].
    assertEquals("[1, 3, 2]", IList.delete(2, l).toString());
    // diff takes away one occurrence per element of the second list: [1, 2, 3, 2] minus 2 and 3
    // leaves [1, 2].
    assertEquals("[1, 2]", IList.diff(l, list(2, 3)).toString());
    // union puts the second list's new elements, 4 and 5, in front of the first in reverse order,
    // and the shared 2 is not repeated.
    assertEquals("[5, 4, 1, 2]", IList.union(list(1, 2), list(2, 4, 5)).toString());
  }

  @Test
  public void valuesHoldAndCompare() {
    assertEquals(3, (int) Maybe.Just(3).fromJust());
    assertTrue(Maybe.Nothing().isNothing());
    try {
      Maybe.Nothing().fromJust();
      fail();
    } catch (NoSuchElementException e) {
    }
    Either<String, Integer> r = Either.Right(1);
    assertTrue(r.isRight() && !r.isLeft());
    assertEquals(1, (int) r.fromRight());
    assertEquals("e", Either.<String, Integer>Left("e").fromLeft());
    try {
      r.fromLeft();
      fail();
    } catch (NoSuchElementException e) {
    }
    // Pair and Tup3 compare by value; a Pair never equals a Tup3 in either direction, even with
    // the same first two parts.
    assertEquals(Pair.Pair(1, "a"), Pair.Pair(1, "a"));
    assertFalse(Pair.Pair(1, "a").equals(Pair.Pair(1, "b")));
    assertEquals("(1, a, true)", Tup3.mkTup3(1, "a", true).toString());
    assertEquals(Tup3.mkTup3(1, "a", true), Tup3.mkTup3(1, "a", true));
    assertFalse(Tup3.mkTup3(1, "a", true).equals(Tup3.mkTup3(1, "a", false)));
    assertFalse(Pair.Pair(1, "a").equals(null));
    assertFalse(Pair.Pair(1, "a").equals(Tup3.mkTup3(1, "a", true)));
    assertFalse(Tup3.mkTup3(1, "a", true).equals(Pair.Pair(1, "a")));
    // Both values go into one HashSet and can be found again, which needs their hashCode to agree
    // with equals.
    assertTrue(new HashSet<Object>(Arrays.asList(Pair.Pair(1, "a"), Tup3.mkTup3(1, "a", true)))
        .containsAll(Arrays.asList(Pair.Pair(1, "a"), Tup3.mkTup3(1, "a", true))));
    // A one-element array lets the anonymous class change the counter, since it may only capture
    // effectively final locals.
    final int[] runs = {0};
    Lazy<Integer> lazy = new Lazy<Integer>(new Lazy.F<Integer>() {
      public Integer eval() { return ++runs[0]; }
    }) {};
    // Making a Lazy does not run its function; the first value() call runs it once, and later
    // calls reuse the cached result.
    assertEquals(0, runs[0]);
    assertEquals(1, (int) lazy.value());
    assertEquals(1, (int) lazy.value());
    assertEquals(1, runs[0]);
  }

  @Test
  public void functionsComposeApplyPartlyAndDefer() throws Exception {
    // minus.apply(1) is y -> 1 - y; compose runs the negation first, so the result is x -> 1 -
    // (-x) = x + 1.
    Fun<Integer, Integer> plus1 = minus.apply(1).compose(new Fun<Integer, Integer>() {
      public Integer apply(Integer x) { return -x; }
    });
    // f.compose(g) runs g first: plus1(1) = 2, then twice gives 4.
    assertEquals(4, (int) twice.compose(plus1).apply(1));
    assertEquals(7, (int) Fun.<Integer>id().apply(7));
    assertEquals("k", Fun.<String, Integer>cons("k").apply(1));
    Fun5<Integer, Integer, Integer, Integer, Integer, String> f5 =
      new Fun5<Integer, Integer, Integer, Integer, Integer, String>() {
        public String apply(Integer a, Integer b, Integer c, Integer d, Integer e) {
          return "" + a + b + c + d + e;
        }
      };
    // Each split of the five arguments into partial applications must give the same result as one
    // full call.
    assertEquals("12345", f5.apply(1).apply(2).apply(3).apply(4).apply(5));
    assertEquals("12345", f5.apply(1, 2).apply(3, 4, 5));
    assertEquals("12345", f5.apply(1, 2, 3).apply(4, 5));
    assertEquals("12345", f5.apply(1, 2, 3, 4).apply(5));
    assertEquals("12345", f5.apply(1).apply(2, 3).apply(4).apply(5));
    final int[] calls = {0};
    Fun3E<Integer, Integer, Integer, Integer> sum3 = new Fun3E<Integer, Integer, Integer, Integer>() {
      public Integer call(Integer a, Integer b, Integer c) throws Exception {
        calls[0]++;
        if (c == 0) throw new Exception("c is 0");
        return a + b + c;
      }
    };
    // Supplying all three arguments to apply only makes a deferred Fun0E; the body does not run
    // until call, which the counter check shows.
    Fun0E<Integer> deferred = sum3.apply(1, 2, 0);
    assertEquals(6, (int) sum3.apply(1).apply(2).apply(3).call());
    assertEquals(6, (int) sum3.apply(1, 2).call(3));
    assertEquals(6, (int) sum3.apply(1).call(2, 3));
    // Three completed calls, while the deferred one has not run yet; its call raises the count to
    // 4.
    assertEquals(3, calls[0]);
    try {
      deferred.call();
      fail();
    } catch (Exception e) {
      assertEquals("c is 0", e.getMessage());
    }
    assertEquals(4, calls[0]);
    Monoid<String> concat = new Monoid<String>() {
      public String mempty() { return "."; }
      public String mappend(String x, String y) { return x + y; }
    };
    // The array form starts from mempty and appends to the right (".ab"), while the IList form
    // puts mempty last ("ab."), so the two overloads combine in different orders.
    assertEquals(".ab", concat.mconcat(new String[] {"a", "b"}));
    assertEquals("ab.", concat.mconcat(IList.mkIList("a", "b")));
  }
}
