;; Rewrites an instaparse parse tree. Each field-search node has its field's datatype looked up in
;; `fields` and checked against its operator, and then its raw values are read into typed values.
;; String-search terms are gathered under a `:string` node. Lookup and validation failures throw
;; ex-info carrying a `:simql/result` keyword.
(ns ^{:doc "Validate and transform a parse tree."} bitpattern.simql.parser.impl.transformer
  (:require [bitpattern.simql.parser.datatypes :as datatypes]
            [instaparse.core :as insta]))

(defn- validate-operation
  [datatype field-str op]
  (if-not (datatypes/valid-operation? datatype op)
    (throw (ex-info "Operation not valid for datatype"
                    {:simql/result     :simql/invalid-operation
                     :simql/operation  op
                     :simql/datatype   datatype
                     :simql/field-name field-str}))))

(defn- get-datatype
  [fields field-str]
  (if-let [datatype (:datatype (get fields field-str))]
    datatype
    (throw (ex-info "Datatype for field could not be found"
                    {:simql/result     :simql/invalid-field
                     :simql/field-name field-str}))))

(defn- lookup-datatype
  [fields field-str op]
  (let [datatype (get-datatype fields field-str)]
    ;; Validation runs before returning, so an operator the datatype rejects throws instead of
    ;; yielding a node.
    (validate-operation datatype field-str op)
    datatype))

(defn parse-value
  [dt vs]
  ;; A `[:wildcard]` value skips datatype reading and comes back paired with its datatype.
  (if (= vs [:wildcard])
    [dt vs]
    (datatypes/read-value dt vs)))

(defn- transform-field-values
  [dt [vk values :as value-data]]
  ;; Metadata from the value node and from its inner values is copied onto the rebuilt vectors,
  ;; which would otherwise carry none.
  (with-meta [vk (with-meta (parse-value dt values)
                   (meta values))]
    (meta value-data)))

(defn- transform-field-search
  [fields [_ field :as field-data] [_ op :as op-data] vs]
  [:field-search field-data op-data
   (transform-field-values (lookup-datatype fields field op) vs)])

(defn- transform-string-search
  [& vs]
  [:string-search (into [:string] vs)])

;; Only `:field-search` and `:string-search` nodes are rewritten; `insta/transform` leaves other
;; tags unchanged.
(defn- transforms
  [fields]
  {:field-search  (partial transform-field-search fields)
   :string-search transform-string-search})

(defn transform [fields parse-tree]
  (insta/transform (transforms fields) parse-tree))
