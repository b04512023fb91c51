/*
 * An immutable singly linked list whose end is marked by one shared empty cell, _Nil, and
 * traversals test for it by identity. Lists are built by prepending with Cons, and most operations
 * are static recursive functions that copy the cells they change and share the untouched suffix.
 * Recursion depth in most operations grows with list length. Deserialization maps empty cells back
 * to _Nil so identity tests keep working.
 */
package dat.fw.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Immutable list type.
 * 
 * This class mimics the Haskell nomenclature.
 * 
 * This is a fairly standard cons list.
 */
public class IList<T> implements Iterable<T>, Serializable {
  /**
   * Both are null only in _Nil; Cons requires both to be non-null in every other cell.
   */
  public final T _head;
  public final IList<T> _tail;

  private IList(T head, IList<T> tail) {
    this._head = head;
    this._tail = tail;
  }

  // Special null object for empty list. We'll cast this as the list type
  // we want to return.
  private static final IList<Void> _Nil = new IList<Void>(null, null);

  // A deserialized empty cell is replaced by the shared _Nil, which every traversal looks for.
  private Object readResolve() {
    return (_head == null && _tail == null) ? _Nil : this;
  }

  /**
   * Every empty list is the single _Nil instance cast to the requested type.
   */
  public static <T> IList<T> Nil() {
    return (IList<T>)_Nil;
  }

  /**
   * The Class argument only fixes T at the call site; it is never read.
   */
  public static <T> IList<T> Nil(Class<T> c) {
    return (IList<T>)_Nil;
  }

  public static <T> IList<T> Cons(T h, IList<T> t) {
    // A null head and null tail are reserved for '_Nil'; any other cell
    // must have both set.
    if(h == null) { throw new NullPointerException("IList.Cons: head is null"); }
    if(t == null) { throw new NullPointerException("IList.Cons: tail is null"); }
    return new IList<T>(h, t);
  }

  
  /**
   * @deprecated Use Cons.
   */
  @Deprecated
  public static <A> IList<A> mkCons(A h, IList<A> t) { return Cons(h, t); }
  
  
  /**
   * Walks backwards so that each prepend keeps array order; e.g. {a,b,c,d} with offset 1 and count
   * 2 sets i to 3, conses c then b, and gives [b, c]. A count of 0 gives Nil.
   */
  public static <T> IList<T> fromArray(T[] elems, int offset, int count) {
    IList<T> l = Nil();
    for (int i = offset + count; i>offset;) {
      T e = elems[--i];
      l = Cons(e, l);
    }
    return l;
  }

  public static <T> IList<T> fromArray(T[] elems, int offset) {
    return fromArray(elems, offset, elems.length-offset);
  }

  public static <T> IList<T> fromArray(T[] elems) {
    return fromArray(elems, 0, elems.length);
  }

  public static <T> IList<T> mk1(T elem) {
    return Cons(elem, IList.<T>Nil());
  }

  @SafeVarargs
  public static <T> IList<T> mkIList(T... elems) {
    return fromArray(elems, 0, elems.length);
  }

  /**
   * Prepending during iteration reverses the order, so the final reverse restores the collection's
   * order; a null element makes Cons throw.
   */
  public static <T> IList<T> fromCollection(Collection<? extends T> elems) {
    IList<T> l = Nil();
    for (T e : elems) { l = Cons(e, l); }
    return reverse(l);
  }

  public boolean isNil() { return this == _Nil; }

  public boolean isCons() { return this != _Nil; }

  public T head() {
    if(this == _Nil) throw new NoSuchElementException();
    return _head;
  }

  /**
   * Recurses to the cell whose tail is _Nil; throws on an empty list.
   */
  public T last() {
    if(this == _Nil) throw new NoSuchElementException();
    if(_tail == _Nil) return _head;
    return _tail.last();
  }

  public IList<T> tail() {
    if(this == _Nil) throw new NoSuchElementException();
    return _tail;
  }

  /**
   * Copies every cell but the last; e.g. [1,2,3] gives [1,2].
   */
  public IList<T> init() {
    if(this == _Nil) throw new NoSuchElementException();
    if(_tail == _Nil) return Nil();
    return Cons(_head, _tail.init());
  }
  
  /**
   * Recurses i steps down the list; a negative index, or one at or past the length (which reaches
   * _Nil), throws IndexOutOfBoundsException.
   */
  public T nth(int i) {
    if(this == _Nil) throw new IndexOutOfBoundsException();
    if(i < 0) throw new IndexOutOfBoundsException();
    if(i == 0) return _head;
    return _tail.nth(i - 1);
  }

  public int length() {
    if(this == _Nil) return 0;
    return 1 + _tail.length();
  }

  /**
   * Copies every cell of this list and shares l2 itself as the tail of the result.
   */
  public IList<T> append(IList<T> l2) {
    if(this == _Nil) return l2;
    return Cons(_head, _tail.append(l2));
  }

  public List<T> toList() {
    ArrayList<T> l2 = new ArrayList<T>();
    for(IList<T> l = this; l != _Nil; l = l._tail) {
      l2.add(l._head);
    }
    return l2;
  }

  /**
   * Walks the cells by reference; remove is unsupported because cells cannot change.
   */
  @Override public Iterator<T> iterator() {
    return new Iterator<T>() {
      IList<T> i = IList.this;

      public boolean hasNext() {
        return i != _Nil;
      }

      public T next() {
        if(i == _Nil) throw new NoSuchElementException();
        T r = i._head;
        i = i._tail;
        return r;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Compares elements with equals; lists of different lengths differ because one reaches _Nil
   * first.
   */
  static public <T> boolean equals(IList<? extends T> l1, IList<? extends T> l2) {
    if(l1 == _Nil) return (l2 == _Nil);
    if(l2 == _Nil) return false;
    if(l1._head == _Nil) {
      if(l2._head != _Nil) return false;
      return equals(l1._tail, l2._tail);
    }
    if(l2._head == _Nil) return false;
    if(!l1._head.equals(l2._head)) return false;
    return equals(l1._tail, l2._tail);
  }

  /**
   * Calls x.equals on each head, so x must be non-null unless the list is empty.
   */
  static public <T> boolean elem(T x, IList<? extends T> l) {
    if(l == _Nil) return false;
    if(x.equals(l._head)) return true;
    return elem(x, l._tail);
  }

  /**
   * Gives the first zero-based position or -1; e.g. b in [a,b,b] gives 1.
   */
  static public <T> int elemIndex(T x, IList<? extends T> l) {
    if(l == _Nil) return -1;
    if(x.equals(l._head)) return 0;
    int ti = elemIndex(x, l._tail);
    if(ti < 0) return -1;
    return ti + 1;
  }

  /**
   * Checks the tail first so a later match wins; e.g. b in [a,b,b] gives 2.
   */
  static public <T> int elemLastIndex(T x, IList<? extends T> l) {
    if(l == _Nil) return -1;
    int ti = elemLastIndex(x, l._tail);
    if(ti >= 0) return ti + 1;
    if(x.equals(l._head)) return 0;
    return -1;
  }

  static public <T> IList<T> reverse(IList<T> l) {
    return reverse_aux(IList.<T>Nil(), l);
  }

  /**
   * Moves each head onto the accumulator: [1,2,3] builds [1], then [2,1], then [3,2,1].
   */
  private static <T> IList<T> reverse_aux(IList<T> acc, IList<T> l) {
    if(l == _Nil) return acc;
    return reverse_aux(IList.<T>Cons(l._head, acc), l._tail);
  }

  /**
   * Keeps first occurrences in order; e.g. [1,2,1,3,2] gives [1,2,3]. oldNub runs on every call,
   * but its result is compared only when assertions are enabled.
   */
  static public <T> IList<T> nub(IList<T> l) {
    IList<T> empty = Nil();
    IList<T> nb1 = oldNub(l);
    IList<T> nb2 = nub_aux(empty, l);
    // Check that both implementations agree.
    assert (equals(nb1, nb2));
    return nb2;
  }

  /**
   * acc holds the values already emitted; a head found in acc is skipped, otherwise it is emitted
   * and added to acc.
   */
  static private <T> IList<T> nub_aux(IList<T> acc, IList<T> l) {
    if(l == _Nil) return Nil();
    if(elem(l._head, acc)) {
      return nub_aux(acc, l._tail);
    }
    return Cons(l._head, nub_aux(Cons(l._head, acc), l._tail));
  }

  static public <T> IList<T> oldNub(IList<T> l) {
    // O(l.length^2) because 'elem' is O(acc.length) and acc can grow as large
    // as the list's length.
    IList<T> empty = Nil();
    return reverse(oldNub_aux(empty, l));
  }

  /**
   * Collects kept elements in reverse into acc, which oldNub then reverses.
   */
  static private <T> IList<T> oldNub_aux(IList<T> acc, IList<T> l) {
    if(l == _Nil) return acc;
    if(elem(l._head, acc)) {
      return oldNub_aux(acc, l._tail);
    } else {
      return oldNub_aux(Cons(l._head, acc), l._tail);
    }
  }

  /**
   * Keeps elements passing test, in order; an empty input is returned as is.
   */
  static public <T> IList<T> filter(Fun<T, Boolean> test, IList<T> l) {
    if(l == _Nil) return l;
    if(test.apply(l._head)) {
      return Cons(l._head, filter(test, l._tail));
    }
    return filter(test, l._tail);
  }

  /**
   * Stops at the first false; an empty list gives true.
   */
  static public <T> boolean all(Fun<T, Boolean> test, IList<? extends T> l) {
    if(l == _Nil) return true;
    if(test.apply(l._head)) {
      return all(test, l._tail);
    }
    return false;
  }

  /**
   * Stops at the first true; an empty list gives false.
   */
  static public <T> boolean any(Fun<T, Boolean> test, IList<? extends T> l) {
    if(l == _Nil) return false;
    if(test.apply(l._head)) return true;
    return any(test, l._tail);
  }

  static public <T1, T2> IList<T2> map(Fun<T1, T2> f, IList<? extends T1> l) {
    if(l == _Nil) return Nil();
    return Cons(f.apply(l._head), map(f, l._tail));
  }

  /**
   * Map over a {@code List<T1>} to produce a {@code IList<T2>}.
   * @param f a function to apply to each element
   * @param l a list
   * @return a new list corresponding to l, with f applied to each element.
   */
  static public <T1, T2> IList<T2> map(Fun<T1, T2> f, List<? extends T1> l) {
    return map(f, l, 0);
  }
  
  /**
   * Reads indexes from start to size - 1 with get; a start at or past the size gives Nil.
   */
  static public <T1, T2> IList<T2> map(Fun<T1, T2> f, List<? extends T1> l, int start) {
    if (start >= l.size()) { return Nil(); }
    return Cons(f.apply(l.get(start)), map(f, l, start+1));
  }
  
  /**
   * Keeps the values of Just results in order; a Nothing result drops its element.
   */
  static public <T1, T2> IList<T2> filtermap(Fun<T1, Maybe<T2>> f, IList<? extends T1> l) {
    if(l == _Nil) return Nil();
    Maybe<T2> oh = f.apply(l._head);
    if(oh.isJust()) {
      return Cons(oh.fromJust(), filtermap(f, l._tail));
    } else {
      return filtermap(f, l._tail);
    }
  }

  /**
   * Map over a Java List with a function that may throw.
   * If one of the calls throws an exception, the whole mapE call throws
   * that exception.
   * 
   * @param f function to apply to items in 'l'
   * @param l list to map over
   * @return the mapped list
   * @throws Exception if one of the function calls throws an exception.
   */
  static public <T1, T2> IList<T2> mapE(Fun1E<T1, T2> f, List<? extends T1> l) throws Exception {
    return mapE(f, l, 0);
  }
  
  /**
   * Calls f before recursing, so calls happen in list order and the first exception stops the
   * rest.
   */
  static public <T1, T2> IList<T2> mapE(Fun1E<T1, T2> f, List<? extends T1> l, int start) throws Exception {
    if (start >= l.size()) { return Nil(); }
    T2 e = f.call(l.get(start));
    IList<T2> n = mapE(f, l, start+1); 
    return Cons(e, n);
  }

  /**
   * Loops rather than recursing, running f on each element for its side effects.
   */
  static public <T> void map_(Fun<T, Void> f, IList<? extends T> l) {
    while(l != _Nil) {
      f.apply(l._head);
      l = l._tail;
    }
  }

  /**
   * Gives the second component of the first pair whose first equals k, or Nothing; a null value
   * there makes Maybe.Just throw.
   */
  public static <T1, T2> Maybe<T2> lookup(T1 k, IList<Pair<T1, T2>> l) {
    if(l.isNil()) return Maybe.<T2>Nothing();
    if(k.equals(l._head.c1)) return Maybe.Just(l._head.c2);
    return lookup(k, l._tail);
  }

  /**
   * Calls f.value() once per element; Lazy caches its result, so all n elements are the same
   * object. n <= 0 gives Nil.
   */
  public static <T> IList<T> replicate(int n, Lazy<T> f) {
    if(n > 0) return Cons(f.value(), replicate(n - 1, f));
    return Nil();
  }

  /**
   * Folds from the left: f, 0 and [1,2,3] compute f(f(f(0,1),2),3).
   */
  public static <Tl, Tr> Tr foldl(Fun2<Tr, Tl, Tr> f, Tr acc, IList<Tl> l) {
    if (l == _Nil) { return acc; }
    return foldl(f, f.apply(acc, l._head), l._tail);    
  }
  
  /**
   * Folds from the right: f, acc and [1,2,3] compute f(1, f(2, f(3, acc))).
   */
  public static <Tl, Tr> Tr foldr(Fun2<Tl, Tr, Tr> f, Tr acc, IList<Tl> l) {
    if (l == _Nil) { return acc; }
    return f.apply(l._head, foldr(f, acc, l._tail));
  }
  
  /**
   * Gives at most n leading elements; n <= 0 or an empty list gives Nil.
   */
  public static <T> IList<T> take(int n, IList<? extends T> l) {
    if (l == _Nil || n <= 0) { return Nil(); }
    return Cons(l._head, take(n-1, l._tail));
  }
  
  /**
   * Pairs a copy of the first n cells with the shared remainder; e.g. n = 2 on [a,b,c] gives
   * ([a,b], [c]).
   */
  public static <T> Pair<IList<T>, IList<T>> splitAt(int n, IList<T> l) {
    IList<T> nullList = Nil();
    if (l == _Nil || n <= 0) { return Pair.Pair(nullList, l); }
    Pair<IList<T>,IList<T>> ts = splitAt(n-1, l._tail);
    return Pair.Pair(Cons(l._head, ts.c1), ts.c2);
  }
  

  /**
   * Returns the shared suffix after n cells; an n past the length gives Nil.
   */
  public static <T> IList<T> drop(int n, IList<T> l) {    
    if (l == _Nil) { return l; }
    if (n <= 0) { return l; }
    return drop(n-1, l._tail);
  }
  
  public static <T> IList<T> dropWhile(Fun<T, Boolean> pred, IList<T> l) {
    if (l == _Nil) { return l; }
    if (pred.apply(l._head)) {
      return dropWhile(pred, l._tail);
    }
    return l;
  }
  
  /**
   * Removes only the first element equal to x, copying the cells before it and sharing the rest.
   */
  public static <T> IList<T> delete(T x, IList<T> l) {
    if (l==_Nil) { return l; }
    if (x.equals(l._head)) { return l._tail; }
    return Cons(l._head, delete(x, l._tail));
  }
  
  /**
   * Removes one occurrence for each element of l2; e.g. [1,2,1] minus [1] is [2,1].
   */
  public static <T> IList<T> diff(IList<T> l1, IList<? extends T> l2) {
    if (l2 == _Nil) { return l1; }
    return diff(delete(l2._head, l1), l2._tail);
  }
  
  /**
   * Prepends each element of l2 not already present, checking against the growing result; e.g.
   * [1,2] with [3,1,4] gives [4,3,1,2].
   */
  public static <T> IList<T> union(IList<T> l1, IList<? extends T> l2) {
    if (l2 == _Nil) { return l1; }
    if (elem(l2._head, l1)) { return union(l1, l2._tail); }
    return union(Cons(l2._head, l1), l2._tail);
  }
  
  /**
   * Stops at the end of the shorter list.
   */
  public static <T1, T2> IList<Pair<T1, T2>> zip(IList<T1> l1, IList<T2> l2) {
    if (l1 == _Nil || l2 == _Nil) { return Nil(); }
    return Cons(Pair.Pair(l1._head, l2._head), zip(l1._tail, l2._tail));
  }

  public static <T1, T2> Pair<IList<T1>, IList<T2>> unzip(IList<Pair<T1, T2>> l) {
    if(l.isNil()) {
      IList<T1> empty1 = Nil();
      IList<T2> empty2 = Nil();
      return Pair.Pair(empty1, empty2);
    }
    Pair<IList<T1>, IList<T2>> next = unzip(l._tail);
    return Pair.Pair(Cons(l._head.c1, next.c1), Cons(l._head.c2, next.c2));
  }

  /**
   * Formats as [a, b, c] using each element's string form; an empty list gives [].
   */
  public static <T> String toString(IList<T> l) {
    StringBuilder buf = new StringBuilder("[");
    if(l != _Nil) {
      buf.append(l._head);
      l = l._tail;
      while(l != _Nil) {
        buf.append(", ").append(l._head);
        l = l._tail;
      }
    }
    buf.append("]");
    return buf.toString();
  }

  public String toString() {
    return toString(this);
  }
}
