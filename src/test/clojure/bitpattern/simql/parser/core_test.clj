;; Tests a parser built with four typed fields: queries become trees whose values are converted to
;; typed nodes, failures surface as the ex-data of an ExceptionInfo, and describe-point reports the
;; span, type, text and field context of the node under a cursor position.
(ns bitpattern.simql.parser.core-test
  (:require [bitpattern.simql.parser.core :as core]
            [bitpattern.simql.parser.introspection :as introspection]
            [clojure.test :refer [deftest is testing]]))

(def query
  (core/create-parser {:fields {"name"  {:datatype :string}
                                "count" {:datatype :integer}
                                "price" {:datatype :number}
                                "done"  {:datatype :boolean}}}))

;; Returns nil when the query parses, and catches only ExceptionInfo, so other exceptions still
;; fail the test.
(defn- error-data [q]
  (try (query q) nil (catch clojure.lang.ExceptionInfo e (ex-data e))))

(deftest query-test
  (is (= [:query
          [:field-search [:field "name"] [:operator ":"] [:value [:string "foo"]]]
          [:field-search [:field "count"] [:operator ">"] [:value [:integer 3]]]
          [:field-search [:field "done"] [:operator "="] [:value [:boolean true]]]
          [:field-search [:field "price"] [:operator ":"] [:value [:number [:wildcard]]]]
          [:string-search [:string "bar"]]]
         ;; The double space before bar is accepted because whitespace matches one or more
         ;; characters; price:* yields a bare wildcard under :number.
         (query "name:foo count>3 done=true price:*  bar")))
  (testing "two-character operators and quoted values"
    (is (= [:query
            [:field-search [:field "count"] [:operator ">="] [:value [:integer 3]]]
            [:field-search [:field "name"] [:operator ":"]
             [:value [:string [:dblquote] "a b" [:wildcard] [:dblquote]]]]]
           (query "count>=3 name:\"a b*\""))))
  (testing "errors"
    (is (= :simql/invalid-field (:simql/result (error-data "size:3"))))
    (is (= :simql/invalid-operation (:simql/result (error-data "done>true"))))
    ;; A value that does not fit the field's type gives ex-data holding only the raw text node,
    ;; without a :simql/result key.
    (is (= {:field-value [:text "abc"]} (error-data "count:abc")))))

(deftest describe-point-test
  (is (= {:span [5 8] :type :text :value ["foo"] :string-value "foo"
          :string-to-point "fo" :context {:field "name"}}
         (introspection/describe-point "name:foo" 7)
         ;; One map is expected for both calls, so two leading spaces shift the point by two but
         ;; leave :span at [5 8]; point 7 is the last o, giving "fo" before it.
         (introspection/describe-point "  name:foo" 9)))
  (testing "quotes add no text and a wildcard reads as *"
    (is (= ["a*b" "a*"]
           ((juxt :string-value :string-to-point)
            ;; Point 8 is the b, so the text before it is a, then the wildcard.
            (introspection/describe-point "name:\"a*b\"" 8)))))
  (testing "a field has no context"
    (is (= {:span [0 4] :type :field :value ["name"] :string-value "name"
            :string-to-point "nam"}
           ;; A field node yields no :context key at all.
           (introspection/describe-point "name:foo" 3)))))
