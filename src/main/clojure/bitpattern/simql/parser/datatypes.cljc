;; Turns parsed SimQL tokens into tagged values and checks which operators each datatype allows.
;; read-value dispatches on the datatype keyword; integer, number and boolean readers regex-check
;; the token's text before edn reads it, and throw ex-info with the token otherwise.
;; valid-operation? limits booleans to equality operators.
(ns ^{:doc "Datatypes for SimQL."} bitpattern.simql.parser.datatypes
  (:require [clojure.edn :as edn]
            [clojure.string :as string]))

(defmulti read-value
  "Read the value `v` for datatype `k`."
  (fn [k v] k))

(defn- match-value
  [f vs]
  ;; Only a two-element token such as [:x "42"] qualifies; the result is its text, or a falsy
  ;; value.
  (and (= (count vs) 2)
       (f (second vs))
       (second vs)))

(defmethod read-value :string
  [_ [_ & vs]]
  ;; Keeps every part after the tag.
  (into [:string] vs))

(defmethod read-value :integer
  [_ vs]
  (if-let [v (match-value #(re-matches #"-?[0-9]+" %) vs)]
    [:integer (edn/read-string v)]
    (throw (ex-info "An integer was required but was not found"
                    {:field-value vs}))))

(defmethod read-value :number
  [_ vs]
  ;; "-5" and "3.25" pass; ".5" and "1e3" fail.
  (if-let [v (match-value #(re-matches #"-?[0-9]+(\.[0-9]+)?" %) vs)]
    [:number (edn/read-string v)]
    (throw (ex-info "A number was required but was not found"
                    {:field-value vs}))))

(defmethod read-value :boolean
  [_ vs]
  (if-let [v (match-value #(re-matches #"(?i)true|false" %) vs)]
    ;; the match is case-insensitive, so normalise before reading
    [:boolean (edn/read-string (string/lower-case v))]
    (throw (ex-info "A boolean was required but was not found"
                    {:field-value vs}))))

(defmulti valid-operation?
  "Returns `true` if the operation `op` is valid for the datatype `dt`."
  (fn [dt op] dt))

(defmethod valid-operation? :boolean
  [_ op]
  (boolean ('#{"=" ":" "=="} op)))

(defmethod valid-operation? :default
  [_ _]
  true)
