;; Builds a query function that parses a SimQL string and then transforms the result using the
;; configured fields.
(ns ^{:doc "Parser for SimQL, the simple query language."} bitpattern.simql.parser.core
  (:require [bitpattern.simql.parser.impl.parser :as parser]
            [bitpattern.simql.parser.impl.transformer :as transformer]
            [clojure.string :as cstr]))

(defn create-parser
  "Build a SimQL query parser with the given configuration."
  [{:keys [fields]}]
  (fn [query]
    (-> query
        parser/parse
        ;; The ->> form passes the parse result as the last argument, after fields.
        (->> (transformer/transform fields)))))
