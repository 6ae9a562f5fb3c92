;; Tree helpers for walking parse trees, whose branches are vectors.
(ns ^{:doc "Utilities for SimQL."} bitpattern.simql.parser.impl.util)

;; f runs on each branch before its children are visited, so it can drop or rewrite them; metadata
;; comes from the branch as it was before f.
(defn prune-tree
  "Apply `f` to each branch of `tree`, keeping each branch's metadata."
  [f tree]
  (with-meta (mapv #(if (vector? %) (prune-tree f %) %) (f tree))
    (meta tree)))

(defn tree-path
  "Return the child indices from the root down, taking the first branch satisfying `pred`."
  [pred tree]
  ;; Indices count the tag at position 0, so the result works with get-in; recursion ends with []
  ;; at the first branch having no matching child.
  (if-let [i (first (keep-indexed #(when (and (vector? %2) (pred %2)) %1) tree))]
    (into [i] (tree-path pred (nth tree i)))
    []))

(defn assoc-if
  [m k v]
  (if v (assoc m k v) m))

(defn path-context
  "Return the first non-nil `(f node)` for the nodes along `path`, innermost first."
  [f tree path]
  ;; Prefix lengths run from the full path down to 0, the last selecting the root itself.
  (some #(f (get-in tree (subvec path 0 %)))
        (range (count path) -1 -1)))
