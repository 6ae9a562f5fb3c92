;; Tests path resolution with system properties faked: os.name selects the macOS layout,
;; camelot.datadir sets the data root, and user.home points at a fresh temp folder, checking
;; config, default, historic and dataset paths, validation, and the io helpers.
(ns camelot.market.impl.paths-test
  (:require [camelot.market.impl.io :as io]
            [camelot.market.impl.paths :as paths]
            [clojure.test :refer [deftest is testing]])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)))

(defn- with-properties
  "Run `f` with the system properties in `props` set, and a temp folder as user.home."
  [props f]
  (let [home (str (Files/createTempDirectory "camelot" (into-array FileAttribute [])))
        props (assoc props "user.home" home)
        old (into {} (map (fn [k] [k (System/getProperty k)]) (keys props)))]
    (try
      ;; A function value receives the temp home, letting a property depend on it, such as
      ;; camelot.datadir becoming home/data.
      (doseq [[k v] props] (System/setProperty k (if (fn? v) (v home) v)))
      (f home)
      (finally
        (doseq [[k v] old]
          ;; Properties that had no value are cleared, since System/setProperty rejects a nil
          ;; value.
          (if v (System/setProperty k v) (System/clearProperty k)))))))

(deftest config-file-test
  (with-properties {"os.name" "Mac OS X"}
    (fn [home]
      (let [dir (io/file home "Library/Application Support" "camelot")]
        (is (= (io/file dir "config.edn") (paths/get-config-file)))
        ;; Asserted after get-config-file, so that call is expected to have created the directory.
        (is (io/directory? dir))
        (is (= {:log (io/file dir "Log") :config dir :root (System/getProperty "user.dir") :application "."}
               (paths/get-default-application-paths)))
        (is (= (io/file dir "Media") (:media (paths/get-historic-paths :v1.5.x))))
        ;; An unrecognised version key throws IllegalArgumentException.
        (is (thrown? IllegalArgumentException (paths/get-historic-paths :v2)))))))

(deftest dataset-paths-test
  (with-properties {"camelot.datadir" #(io/file % "data")}
    (fn [home]
      (let [dd (io/file home "data" "Datasets/survey")
            ps (paths/get-default-dataset-paths :survey)]
        (is (= {:media (io/file dd "Media") :filestore-base (io/file dd "FileStore")
                :backup (io/file dd "Backup") :database dd}
               ps))
        (testing "validation"
          ;; Each key whose directory is missing is reported, including :application, whose Media
          ;; folder has not been created yet.
          (is (= #{:root :media :application}
                 (paths/validate-paths {:root (io/file home "none")
                                        :media (io/file home "none" "Media")
                                        :application (:media ps)})))
          (paths/initialise-paths ps)
          ;; Once initialise-paths has created the dataset directories, every path passes and the
          ;; set is empty.
          (is (= #{} (paths/validate-paths (assoc ps :application (:media ps))))))))))

(deftest io-test
  (let [f (io/create-temp-file "camelot" ".txt")
        g (str f ".moved")]
    (io/spit f "data")
    (is (io/rename f g))
    (is (not (io/exists? f)))
    (is (= "data" (io/slurp g)))
    (is (io/delete g))
    ;; Deleting a file already gone returns a falsy value instead of throwing.
    (is (not (io/delete g)))))
