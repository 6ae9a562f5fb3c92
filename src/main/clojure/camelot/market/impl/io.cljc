;; Thin wrappers over java.io and java.nio that take paths or files, coerce them with io/file, and
;; hand back plain values such as booleans and path strings, so callers never hold File objects.
(ns camelot.market.impl.io
  (:refer-clojure :exclude [spit slurp exists?])
  (:require [clojure.java.io :as io])
  (:import (java.io File)
           (java.nio.file Files StandardCopyOption)))

(defn exists?
  [f]
  (.exists (io/file f)))

(defn mkdirs
  [dir]
  (.mkdirs (io/file dir)))

(defn directory?
  [f]
  (.isDirectory (io/file f)))

(defn delete
  [f]
  ;; Returns false instead of throwing when nothing exists at the path.
  (Files/deleteIfExists (.toPath (io/file f))))

(defn file
  ;; Joins the segments and returns the path string, not a File.
  ([dir f]
   (.getPath (io/file dir f)))
  ([dir f1 f2]
   (.getPath (io/file dir f1 f2))))

(defn readable?
  [f]
  (.canRead (io/file f)))

(defn writable?
  [f]
  (.canWrite (io/file f)))

(defn create-temp-file
  [prefix suffix]
  (.getPath (File/createTempFile ^String prefix ^String suffix)))

(defn rename
  [source dest]
  (let [sf (io/file source)
        df (io/file dest)]
    ;; Falls back to copying and deleting the source when renameTo fails.
    (or (.renameTo sf df)
        ;; Files/copy returns a Path, which is truthy, so the result here is the boolean from
        ;; deleting the source; an existing destination is overwritten.
        (and (Files/copy (.toPath sf) (.toPath df)
                         (into-array StandardCopyOption
                                     [StandardCopyOption/REPLACE_EXISTING]))
             (.delete sf)))))

(defn parent
  [f]
  (.getParent (io/file f)))

(defn user-dir
  []
  ;; Reads the user.dir property, the working directory.
  (System/getProperty "user.dir"))

(defn slurp
  [f]
  (clojure.core/slurp f))

(defn spit
  [f data]
  (clojure.core/spit f data))
