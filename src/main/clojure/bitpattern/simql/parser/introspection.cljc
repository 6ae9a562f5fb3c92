;; Finds the token a cursor position falls in within a query. The query is left-trimmed and parsed,
;; and the point is shifted to match. The tree is then walked along branches whose span contains
;; the point, using a pruned copy whose indices are converted back for the real tree. The found
;; node is returned with its span, tag, children, flattened text, the text before the point, and
;; any enclosing field-search context.
(ns ^{:doc "Introspect the metadata on a parse tree."} bitpattern.simql.parser.introspection
  (:require [bitpattern.simql.parser.impl.parser :as parser]
            [bitpattern.simql.parser.impl.util :as util]
            [clojure.string :as cstr]
            [instaparse.core :as insta]))

(defn- span-at-point?
  [point [start end]]
  ;; Start is exclusive and end inclusive, so span [3 7] matches points 4 to 7, and a cursor just
  ;; after a token's last character still selects it.
  (and (> point start) (<= point end)))

(defn- branch-at-point?
  [point parse-tree]
  (span-at-point? point (insta/span parse-tree)))

(defn- prune-parse-tree
  [parse-tree]
  ;; Drops the node tag and any child that is just [:wildcard].
  (->> parse-tree
       rest
       (remove #(= [:wildcard] %))
       vec))

(defn- parse-tree-path
  [point parse-tree]
  (util/tree-path #(branch-at-point? point %) parse-tree))

(defn- parse-tree-path-satisfying-point
  [point parse-tree]
  (-> point
      (parse-tree-path (util/prune-tree prune-parse-tree parse-tree))
      ;; Pruning drops each node's tag, so every index is shifted up by one to address the unpruned
      ;; tree through get-in.
      (->> (mapv inc))))

(defn- char->string
  [c]
  (cond
    ;; A :dblquote contributes no text and :wildcard renders as "*"; other characters pass through.
    (= c :dblquote) ""
    (= c :wildcard) "*"
    :default c))

(defn- nodes->string
  [nodes]
  (->> nodes
       (mapcat seq)
       (map char->string)
       (apply str)))

(defn- thing-at-path
  [parse-tree path]
  (let [node (get-in parse-tree path)
        span (insta/span node)]
    {:span span
     :type (first node)
     :value (vec (next node))
     :string-value (nodes->string (next node))}))

(defn- path-field-context
  [parse-tree path]
  (util/path-context #(when (= (first %) :field-search)
                        ;; The field-search node's second element is read as alternating keys and
                        ;; values.
                        (apply hash-map (second %)))
                     parse-tree
                     path))

(defn- string-to-point
  "Return the thing, up to point."
  [point {:keys [span value]}]
  (let [[start end] span
        len (- point start)
        elts (mapcat seq value)]
    (->> elts
         (map char->string)
         (take len)
         (apply str))))

(defn- describe-span-at-point
  [point parse-tree]
  (let [path (parse-tree-path-satisfying-point point parse-tree)
        thing (thing-at-path parse-tree path)]
    (-> thing
        (util/assoc-if :string-to-point (string-to-point point thing))
        ;; A node that is itself a field gets no field context.
        (util/assoc-if :context (and (not= (:type thing) :field)
                                     (path-field-context parse-tree path))))))

(defn describe-point
  "Return the context of the token at the given point of the query."
  [query point]
  (let [trimmed-query (cstr/triml query)
        tree (parser/parse trimmed-query)
        np (- point (- (count query) (count trimmed-query)))]
    (describe-span-at-point np tree)))
